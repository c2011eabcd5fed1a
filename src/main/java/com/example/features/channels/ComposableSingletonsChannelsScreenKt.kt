/*
 * Holds composable lambdas for the channels screen: icons, hint and label text, a grid cell
 * wrapping a rectangle ad banner, and a LIVE badge. Each is stored once as a field of a singleton
 * object, so every use receives the same lambda instance. None of them holds state or reads
 * parameters, so they can be invoked in any order and any number of times.
 */
package com.example.features.channels

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.ads.RectangleAdBanner
import com.example.ui.theme.HelyLiveRed
import com.example.ui.theme.HelyTextSecondary

/**
 * Composable lambdas hoisted from ChannelsScreen.kt.
 */
internal object ComposableSingletonsChannelsScreenKt {
    /**
     * Icon-only content, so the contentDescription is its accessible label; it is drawn at 20dp in
     * the secondary theme color.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
          imageVector = Icons.Default.Refresh,
          contentDescription = "Refresh channels",
          modifier = Modifier.size(20.dp),
          tint = HelyTextSecondary,
        )
    }

    /**
     * The hint text and its tint use fixed literals rather than theme values.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
          text = "Search TNT, Fox, Bein, Sportv, FSBL...",
          color = Color(0xFF64748B),
          fontSize = 13.sp,
        )
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(
          imageVector = Icons.Default.Search,
          contentDescription = "Search",
          modifier = Modifier.size(18.dp),
          tint = Color(0xFF94A3B8),
        )
    }

    /**
     * Matches searchIcon in size and tint literal, and differs only in vector and description.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
          imageVector = Icons.Default.Clear,
          contentDescription = "Clear search",
          modifier = Modifier.size(18.dp),
          tint = Color(0xFF94A3B8),
        )
    }

    /**
     * The RowScope receiver lets this fill a Row-based content slot, though no RowScope members
     * are used.
     */
    internal val clearSearchLabel: @Composable RowScope.() -> Unit = {
        Text(
          text = "Clear Search",
          fontSize = 12.sp,
        )
    }

    /**
     * The LazyGridItemScope receiver lets this be passed as a grid item's content, with the column
     * spanning the full cell width.
     */
    internal val rectangleBannerItem: @Composable LazyGridItemScope.() -> Unit = {
            Column(
              modifier = Modifier.fillMaxWidth().padding(
                vertical = 12.dp,
              ),
              horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                RectangleAdBanner()
                // This adds to the 12dp bottom padding, giving 28dp below the banner against 12dp
                // above it.
                Spacer(modifier = Modifier.height(16.dp))
            }
    }

    /**
     * Compact badge text: 9sp black weight with 0.5sp tracking and 4dp by 1dp padding.
     */
    internal val liveBadge: @Composable () -> Unit = {
        Text(
          text = "LIVE",
          modifier = Modifier.padding(
            horizontal = 4.dp,
            vertical = 1.dp,
          ),
          color = HelyLiveRed,
          fontSize = 9.sp,
          fontWeight = FontWeight.Black,
          letterSpacing = 0.5.sp,
        )
    }
}
