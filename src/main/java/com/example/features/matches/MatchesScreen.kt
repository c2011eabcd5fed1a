/*
 * Shows a list of matches taken from a ResourceState and lets the user narrow it with free-text
 * search, a status tab and a sport category chip. Favorite, reminder and click actions go back to
 * the caller through callbacks. Search text, tab index and category are local remembered state.
 * Because they are remember keys, changing any of them recomputes the filtered and sorted list on
 * the next recomposition. Favorite and reminder flags are read from the passed id sets by
 * stableId, so the screen keeps no favorite or reminder state of its own. Inline and bottom banner
 * items are placed among the match cards in the lazy list.
 */
package com.example.features.matches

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.data.ResourceState
import com.example.core.model.Match
import com.example.ui.components.MatchCard
import com.example.ui.theme.HelyBgDark
import com.example.ui.theme.HelyDividerColor
import com.example.ui.theme.HelyLiveRed
import com.example.ui.theme.HelyOrangeAccent
import com.example.ui.theme.HelyPrimaryBlue
import com.example.ui.theme.HelySurfaceDark
import com.example.ui.theme.HelyTextPrimary
import com.example.ui.theme.HelyTextSecondary

/**
 * Stateless for data: the caller owns the match state and the id sets and handles every action,
 * while the screen holds only its three filter values.
 */
@Composable
fun MatchesScreen(
    matchesState: ResourceState<List<Match>>,
    favoriteIds: Set<String>,
    reminderIds: Set<String>,
    onMatchClick: (Match) -> Unit,
    onFavoriteToggle: (Match) -> Unit,
    onReminderToggle: (Match, Int) -> Unit,
    onCancelReminder: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Held with remember rather than rememberSaveable, so the query, tab and category reset to
    // their defaults when the composable leaves composition or the configuration changes.
    val searchQuery = remember { mutableStateOf("") }
    // The index selects the filter branch below, the TabRow selection and the indicator position,
    // so it must stay within 0..3 to match the four tab titles.
    val selectedTab = remember { mutableIntStateOf(0) } // 0: All, 1: Live, 2: Upcoming, 3: Completed
    // Holds the chip's text exactly as clicked, but every comparison against it ignores case.
    val selectedCategory = remember { mutableStateOf("All") }

    // An Error state still shows its cachedData if that is a List, and falls back to empty when
    // the cast yields null. Loading and any other state always give an empty list.
    val rawMatches = when (matchesState) {
        is ResourceState.Success -> matchesState.data
        is ResourceState.Error -> matchesState.cachedData as? List<Match> ?: emptyList()
        else -> emptyList()
    }

    // Dynamic categories list
    val allCategories = remember(rawMatches) {
        // Example: data categories Cricket, Tennis, basketball and blank give All, Football,
        // Basketball, Cricket, Tennis. The blank and the lowercase basketball are filtered out,
        // and the data's Cricket is removed by the case-sensitive distinct.
        val cats = rawMatches.map { it.category }
            .filter { 
                // Case variants of All and Basketball are dropped so they cannot appear as extra
                // chips beside the fixed ones.
                it.isNotBlank() && 
                !it.equals("All", ignoreCase = true) &&
                !it.equals("Basketball", ignoreCase = true)
            }
            .distinct()
        (listOf("All", "Football", "Basketball", "Cricket") + cats).distinct()
    }

    // Filter matches dynamically
    val sortedMatches = remember(
        rawMatches,
        searchQuery.value,
        selectedTab.intValue,
        selectedCategory.value
    ) {
        // A match is kept only when it passes all three checks: search, category and status.
        rawMatches.filter { match ->
            val matchesSearch = searchQuery.value.isBlank() ||
                    match.team1Name.contains(searchQuery.value, ignoreCase = true) ||
                    match.team2Name.contains(searchQuery.value, ignoreCase = true) ||
                    match.tournament.contains(searchQuery.value, ignoreCase = true)

            // Basketball matches only appear under their own category
            val matchesCat = if (selectedCategory.value.equals("All", ignoreCase = true)) {
                // Under All, basketball matches are hidden, so they are only reachable through
                // their own chip.
                !match.isBasketball()
            } else if (selectedCategory.value.equals("Basketball", ignoreCase = true)) {
                // Selection here relies on isBasketball() rather than the category string.
                match.isBasketball()
            } else {
                // Any other category needs a case-insensitive match on category and also excludes
                // basketball. A match whose category is Football but for which isBasketball() is
                // true shows only under Basketball.
                match.category.equals(selectedCategory.value, ignoreCase = true) && !match.isBasketball()
            }

            // Tab 0 keeps every status. Tabs 1 to 3 each test one status flag, and an out-of-range
            // index behaves like All.
            val matchesTab = when (selectedTab.intValue) {
                0 -> true
                1 -> match.isLive
                2 -> match.isUpcoming
                3 -> match.isCompleted
                else -> true
            }

            // The survivors are then ordered by Match.compareStatusAndStartTime.
            matchesSearch && matchesCat && matchesTab
        }.sortedWith { a, b -> Match.compareStatusAndStartTime(a, b) }
    }

    // Layout from top to bottom: search field, status tabs, category chips, and then one content
    // area chosen from spinner, empty message or list.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(HelyBgDark)
            .testTag("matches_screen_container")
    ) {
        // Search Bar
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .testTag("match_search_input"),
            placeholder = { Text("Search team or tournament...", color = HelyTextSecondary) },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null,
                    tint = HelyTextSecondary
                )
            },
            trailingIcon = {
                if (searchQuery.value.isNotEmpty()) {
                    // The clear button appears only while the query has text. Resetting the query
                    // to empty makes the search check pass for every match.
                    IconButton(onClick = { searchQuery.value = "" }) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Clear Search",
                            tint = HelyTextSecondary
                        )
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = HelyTextPrimary,
                unfocusedTextColor = HelyTextPrimary,
                focusedContainerColor = HelySurfaceDark,
                unfocusedContainerColor = HelySurfaceDark,
                focusedIndicatorColor = HelyPrimaryBlue,
                unfocusedIndicatorColor = Color.Transparent
            )
        )

        // Status Filtering Tabs
        val tabTitles = listOf("All", "Live", "Upcoming", "Completed")
        // The indicator turns the live color only on tab 1. It indexes tabPositions with the
        // selected index, so that index must not exceed the tab count.
        TabRow(
            selectedTabIndex = selectedTab.intValue,
            containerColor = HelySurfaceDark,
            contentColor = HelyTextPrimary,
            indicator = { tabPositions ->
                TabRowDefaults.SecondaryIndicator(
                    Modifier.tabIndicatorOffset(tabPositions[selectedTab.intValue]),
                    color = if (selectedTab.intValue == 1) HelyLiveRed else HelyPrimaryBlue
                )
            }
        ) {
            // Each tab's position in tabTitles is the value written to selectedTab, which the when
            // above interprets. Reordering titles changes which filter each tab applies.
            tabTitles.forEachIndexed { index, title ->
                val selected = selectedTab.intValue == index
                Tab(
                    selected = selected,
                    onClick = { selectedTab.intValue = index },
                    text = {
                        Text(
                            text = title,
                            color = if (selected) Color.White else HelyTextSecondary,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                )
            }
        }

        // Category horizontally scrollable row
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // No item key is given, so the chips are tracked by position.
            items(
                items = allCategories
            ) { cat ->
                val isSelected = selectedCategory.value.equals(cat, ignoreCase = true)
                // Clicking stores the chip's own text. Selection and filtering compare ignoring
                // case, so a chip differing only in case from the selection also shows as
                // selected.
                Surface(
                    onClick = { selectedCategory.value = cat },
                    shape = RoundedCornerShape(16.dp),
                    color = if (isSelected) HelyPrimaryBlue else HelySurfaceDark,
                    border = androidx.compose.foundation.BorderStroke(
                        1.dp, 
                        if (isSelected) HelyPrimaryBlue else HelyDividerColor
                    )
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = cat,
                            color = if (isSelected) Color.White else HelyTextPrimary,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }

        // Loading Spinner
        if (matchesState is ResourceState.Loading && rawMatches.isEmpty()) {
            // rawMatches is always empty while Loading, so the spinner shows throughout every
            // Loading state and hides the empty message.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = HelyOrangeAccent)
            }
        } else if (sortedMatches.isEmpty()) {
            // No Matches message
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                // Reached for a Success with nothing left after filtering, and for an Error
                // without a usable cache.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("No matching fixtures found", color = HelyTextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(4.dp))
                    Text("Try adjusting your search query or tab filters.", color = HelyTextSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
        } else {
            // Holds match cards, periodic inline banners, one bottom banner and trailing spacing.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The loop runs inside the LazyListScope builder, so all item declarations are
                // produced up front, while their contents compose lazily.
                sortedMatches.forEachIndexed { index, match ->
                    item(key = match.stableId) {
                        // stableId serves both as the key into the id sets and as the item key.
                        // LazyColumn rejects duplicate keys, so stableIds must be unique in the
                        // filtered list.
                        val isFav = favoriteIds.contains(match.stableId)
                        val hasRem = reminderIds.contains(match.stableId)

                        MatchCard(
                            match = match,
                            isFavorite = isFav,
                            isReminderEnabled = hasRem,
                            onMatchClick = { onMatchClick(match) },
                            onFavoriteToggle = { onFavoriteToggle(match) },
                            onReminderToggle = { mins -> onReminderToggle(match, mins) },
                            onCancelReminder = { onCancelReminder(match.stableId) }
                        )
                    }

                    // Inline ad after every third match, except after the last one
                    if ((index + 1) % 3 == 0 && index < sortedMatches.size - 1) {
                        // The index makes each ad key unique and distinct from match keys. With 7
                        // matches, banners follow indices 2 and 5. With 6, only index 2 gets one,
                        // because index 5 is the last.
                        item(key = "ad_matches_inline_small_$index") {
                            SmallBannerItem()
                        }
                    }
                }
                // The bottom banner follows the cards whenever the list branch shows, whatever the
                // match count.
                item(key = "ad_matches_bottom") {
                    AdaptiveBannerItem()
                }
                item { Spacer(Modifier.height(60.dp)) } // Bottom Padding
            }
        }
    }
}
