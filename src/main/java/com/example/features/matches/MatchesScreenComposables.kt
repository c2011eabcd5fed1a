package com.example.features.matches

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.ads.AdaptiveAdBanner
import com.example.ui.ads.SmallBannerAd
import com.example.ui.theme.HelyOrangeAccent
import com.example.ui.theme.HelyTextSecondary

/** Composable for the search field placeholder text. */
@Composable
fun SearchPlaceholderText() {
    Text("Search teams, tournament...", color = HelyTextSecondary)
}

/** Composable for the search field leading icon. */
@Composable
fun SearchIcon() {
    // The description is what accessibility services announce for this icon.
    Icon(Icons.Default.Search, "Search", tint = HelyOrangeAccent)
}

/** Composable for the search field trailing icon (clear). */
@Composable
fun ClearIcon() {
    Icon(Icons.Default.Clear, "Clear", tint = HelyTextSecondary)
}

/** Composable for the small banner ad in the lazy column. */
@Composable
fun LazyItemScope.SmallBannerItem() {
    // The LazyItemScope receiver only limits callers to lazy list item blocks; the body uses
    // nothing from the scope.
    SmallBannerAd()
}

/** Composable for the adaptive banner ad in the lazy column. */
@Composable
fun LazyItemScope.AdaptiveBannerItem() {
    AdaptiveAdBanner()
}

/** Composable for the bottom spacer in the lazy column. */
@Composable
fun LazyItemScope.SpacerItem() {
    // Fixed 80 dp of empty space, the same on every screen size, after the last list entry.
    Spacer(Modifier.height(80.dp))
}
