/*
 * Holds composable lambdas that are built once and shared as fixed pieces of the home screen's
 * lists and buttons: ad banner list items, an empty-filter message item and the retry button's row
 * content. None of them reads outside state, so each can be handed as-is to list or button
 * builders without being rebuilt on recomposition.
 */
package com.example.features.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.ads.AdaptiveAdBanner
import com.example.ui.ads.SmallBannerAd

internal object ComposableSingletonsHomeScreenKt {
  internal val adaptiveBannerItem: @Composable LazyItemScope.() -> Unit = {
    AdaptiveAdBanner()
  }

  /**
   * Draws the same banner as adaptiveBannerItem but is a separate lambda instance.
   */
  internal val secondAdaptiveBannerItem: @Composable LazyItemScope.() -> Unit = {
    AdaptiveAdBanner()
  }

  // Content of the retry button: refresh icon followed by the label.
  internal val retryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Refresh,
        null, Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Retry")
  }

  internal val smallBannerItem: @Composable LazyItemScope.() -> Unit = {
    SmallBannerAd()
  }

  /**
   * Grey 13 sp text, centred in a full-width box with 40 dp of top padding.
   */
  internal val emptyFilterItem: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(top = 40.dp),
        contentAlignment = Alignment.Center) {
      Text("No matches available in this filter.",
          color = Color(0xFF94A3B8), fontSize = 13.sp)
    }
  }
}
