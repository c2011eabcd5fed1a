/*
 * Shows the favorites tab, which is either an empty-state prompt or a scrolling list of favorite
 * match cards with ads placed between them. The composable keeps no state of its own. The caller
 * passes in the loading state and two id sets, and each user action goes back out through a
 * callback lambda, so toggles only show up once the caller passes in new sets. Favorite and
 * reminder membership are both looked up by a match's stableId, so the ids in favoriteIds and
 * reminderIds must use that same value.
 */
package com.example.features.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.core.data.ResourceState
import com.example.core.model.Match
import com.example.ui.ads.RectangleAdBanner
import com.example.ui.ads.SmallBannerAd
import com.example.ui.components.MatchCard
import com.example.ui.theme.HelyBgDark
import com.example.ui.theme.HelyCardDark
import com.example.ui.theme.HelyLiveRed
import com.example.ui.theme.HelyPrimaryBlue
import com.example.ui.theme.HelySurfaceDark
import com.example.ui.theme.HelyTextPrimary
import com.example.ui.theme.HelyTextSecondary

@Composable
fun FavoritesScreen(
    matchesState: ResourceState<List<Match>>,
    favoriteIds: Set<String>,
    reminderIds: Set<String>,
    onMatchClick: (Match) -> Unit,
    onFavoriteToggle: (Match) -> Unit,
    onReminderToggle: (Match, Int) -> Unit,
    onCancelReminder: (String) -> Unit,
    onExploreMatchesClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // On Error the screen still shows cached data if cachedData is a list, and falls back to an
    // empty list if it is not. Any other state, such as loading, also gives an empty list, which
    // leads to the empty-state prompt below.
    val allMatches = when (matchesState) {
        is ResourceState.Success -> matchesState.data
        is ResourceState.Error -> (matchesState.cachedData as? List<Match>) ?: emptyList()
        else -> emptyList()
    }

    // The filter runs again only when allMatches or favoriteIds changes, and it keeps the order of
    // allMatches. For example, matches [a, b, c] with favoriteIds {c, a} give [a, c].
    val favoriteMatches = remember(allMatches, favoriteIds) {
        allMatches.filter { favoriteIds.contains(it.stableId) }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(HelyBgDark)
            .testTag("favorites_screen")
    ) {
        // Header
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = HelySurfaceDark
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(
                        text = "MY FAVORITES",
                        color = HelyTextPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.5.sp
                    )
                    // This count comes from the filtered list, not from favoriteIds. If
                    // favoriteIds holds three ids but only two of those matches are loaded, the
                    // header shows "2 saved events".
                    Text(
                        text = "${favoriteMatches.size} saved events",
                        color = HelyTextSecondary,
                        fontSize = 12.sp
                    )
                }
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = HelyLiveRed.copy(alpha = 0.2f)
                ) {
                    Icon(
                        imageVector = Icons.Default.Favorite,
                        contentDescription = "Saved",
                        tint = HelyLiveRed,
                        modifier = Modifier
                            .padding(10.dp)
                            .size(18.dp)
                    )
                }
            }
        }

        // This branch is taken both when the user has no favorites and when no match data is
        // available at all, so a load failure with no cache looks the same as an empty favorites
        // list.
        if (favoriteMatches.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Surface(
                        modifier = Modifier.size(72.dp),
                        shape = RoundedCornerShape(24.dp),
                        color = HelyCardDark
                    ) {
                        Icon(
                            imageVector = Icons.Default.FavoriteBorder,
                            contentDescription = "Empty Heart",
                            tint = HelyTextSecondary,
                            modifier = Modifier
                                .padding(18.dp)
                                .size(36.dp)
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "No saved matches yet",
                        color = HelyTextPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Tap the heart icon on any match card to track it here and never miss kickoff.",
                        color = HelyTextSecondary,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    // Navigation is left to the caller through onExploreMatchesClick, and this
                    // screen does not change any state itself.
                    Button(
                        onClick = onExploreMatchesClick,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = HelyPrimaryBlue)
                    ) {
                        Text("Explore Live Matches")
                    }

                    // Rectangle ad banner at the bottom
                    Spacer(modifier = Modifier.height(24.dp))
                    // The empty state also ends with the rectangle ad, so the ad appears whether
                    // or not there are favorites.
                    RectangleAdBanner()
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The loop only builds the item list inside the LazyColumn scope, and the index is
                // needed just to decide where ads go. Each match's stableId is its item key, and
                // LazyColumn fails when two items share a key, so favoriteMatches must not contain
                // the same stableId twice.
                favoriteMatches.forEachIndexed { index, match ->
                    item(key = match.stableId) {
                        // A reminder is shown as on only when the match's stableId is in
                        // reminderIds. Each callback closes over its own match, so a tap reports
                        // the card it came from, and onCancelReminder passes only the id.
                        val hasReminder = reminderIds.contains(match.stableId)
                        // Every listed match is a favorite, so isFavorite is always true; the
                        // reminder state comes from reminderIds.
                        MatchCard(
                            match = match,
                            isFavorite = true,
                            isReminderEnabled = hasReminder,
                            onMatchClick = { onMatchClick(match) },
                            onFavoriteToggle = { onFavoriteToggle(match) },
                            onReminderToggle = { onReminderToggle(match, it) },
                            onCancelReminder = { onCancelReminder(match.stableId) }
                        )
                    }
                    // Inline small ad after every third match, except after the last one
                    if ((index + 1) % 3 == 0 && index < favoriteMatches.size - 1) {
                        // The index in this key keeps each ad key distinct from the others and
                        // from the match keys. For example, seven favorites (indices 0 to 6) get
                        // ads after indices 2 and 5. Six favorites get an ad only after index 2,
                        // because index 5 is the last item.
                        item(key = "ad_favorites_inline_small_$index") {
                            SmallBannerAd()
                        }
                    }
                }
                // Rectangle ad banner at the end of the list
                item(key = "ad_favorites_bottom") {
                    // This key is fixed, which is fine because the list adds this item only once,
                    // after every match and inline ad.
                    RectangleAdBanner()
                }
                // This item has no key and adds extra space below the final ad, on top of the
                // list's 12.dp bottom content padding.
                item {
                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
    }
}
