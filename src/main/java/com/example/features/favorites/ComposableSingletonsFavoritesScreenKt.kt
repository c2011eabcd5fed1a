/*
 * Holds fixed composable lambdas for the favorites screen as object properties, so each use refers
 * to the same lambda instance. The three LazyItemScope lambdas are lazy-list items, two are icon
 * content, and the RowScope one is button label content.
 */
package com.example.features.favorites

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.ads.AdaptiveAdBanner
import com.example.ui.ads.SmallBannerAd
import com.example.ui.theme.HelyLiveRed
import com.example.ui.theme.HelyOrangeAccent

// Shared composable lambdas for the favorites screen.
object ComposableSingletonsFavoritesScreenKt {
    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy-list item's content.
     */
    internal val smallBannerItem: @Composable LazyItemScope.() -> Unit = {
        SmallBannerAd()
    }

    internal val adaptiveBannerItem: @Composable LazyItemScope.() -> Unit = {
        AdaptiveAdBanner()
    }

    /**
     * Adds an 80 dp vertical gap as a list item.
     */
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(80.dp))
    }

    /**
     * A null content description leaves the icon unlabeled for accessibility, and padding comes
     * before size, so it takes 8 + 18 + 8 = 34 dp.
     */
    internal val favoriteIconSlot: @Composable () -> Unit = {
        Icon(Icons.Default.Favorite, null, modifier = Modifier.padding(8.dp).size(18.dp), tint = HelyLiveRed)
    }

    internal val favoriteBorderBox: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The outlined heart is 36 dp and centered within its Box.
            Icon(Icons.Default.FavoriteBorder, null, modifier = Modifier.size(36.dp), tint = HelyOrangeAccent)
        }
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons.
     */
    internal val browseButtonText: @Composable RowScope.() -> Unit = {
        Text("Browse Live & Upcoming Matches")
    }
}
