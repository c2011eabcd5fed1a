/*
 * Renders the home list of sports matches from a loading state: a spinner while loading, a retry
 * prompt when a load returns nothing, an error panel when a load fails with no cached list, and
 * the full list otherwise. The chosen category tab and filter chip live in HomeScreen and pass
 * down to HomeScreenContent along with setters, so the selection survives a switch between fresh
 * and cached data. HomeScreenContent narrows the list in stages (fixed id exclusion, category,
 * time window, chip) inside keyed remember blocks, so each stage reruns only when its inputs
 * change. It then lays out category circles, filter chips, ad banners and match cards in one
 * LazyColumn, and user actions leave only through the callbacks.
 */
package com.example.features.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Sports
import androidx.compose.material.icons.filled.SportsBaseball
import androidx.compose.material.icons.filled.SportsBasketball
import androidx.compose.material.icons.filled.SportsCricket
import androidx.compose.material.icons.filled.SportsMma
import androidx.compose.material.icons.filled.SportsMotorsports
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.SportsTennis
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.core.data.ResourceState
import com.example.core.model.AppConfig
import com.example.core.model.Match
import com.example.core.model.StreamServer
import com.example.ui.components.MatchCard
import com.example.ui.theme.HelyOrangeAccent

/**
 * Picks a whole-screen layout from the state type; only the Success branch with data and the Error
 * branch with a non-empty cache reach the match list, and both pass the same selection state and
 * callbacks.
 */
@Composable
fun HomeScreen(
    matchesState: ResourceState<List<Match>>,
    streams: List<StreamServer>,
    config: AppConfig,
    favoriteIds: Set<String>,
    reminderIds: Set<String>,
    onMatchClick: (Match) -> Unit,
    onFavoriteToggle: (Match) -> Unit,
    onReminderToggle: (Match, Int) -> Unit,
    onCancelReminder: (String) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Held here rather than in HomeScreenContent so that moving between the Success and cached
    // Error branches keeps the chosen tab; it starts on the "All" category.
    var selectedCategory by remember { mutableStateOf("All") }
    // Chip index read by filterList in HomeScreenContent; 0 selects Recent, so the screen opens on
    // the Recent chip.
    var selectedFilter by remember { mutableIntStateOf(0) }

    when (matchesState) {
        is ResourceState.Loading -> {
            Box(modifier = modifier.fillMaxSize().background(Color(0xFF111827)), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(modifier = Modifier.size(46.dp), color = Color(0xFF14B8A6))
                    Spacer(modifier = Modifier.height(14.dp))
                    Text("Loading matches...", color = Color(0xFF94A3B8), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        is ResourceState.Success -> {
            val list = matchesState.data
            if (list.isEmpty()) {
                // A load that found no matches says so and offers to load again
                Box(modifier = modifier.fillMaxSize().background(Color(0xFF111827)), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("No matches available.", color = Color(0xFF94A3B8), style = MaterialTheme.typography.bodyMedium)
                        Spacer(modifier = Modifier.height(18.dp))
                        Button(onClick = onRefresh, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF14B8A6)), content = ComposableSingletonsHomeScreenKt.retryButtonContent)
                    }
                }
            } else {
                // The setters write straight back to the remembered state above, which recomposes
                // this screen with the new selection.
                HomeScreenContent(
                    list = list,
                    config = config,
                    favoriteIds = favoriteIds,
                    reminderIds = reminderIds,
                    selectedCategory = selectedCategory,
                    onCategoryChange = { selectedCategory = it },
                    selectedFilter = selectedFilter,
                    onFilterChange = { selectedFilter = it },
                    onMatchClick = onMatchClick,
                    onFavoriteToggle = onFavoriteToggle,
                    onReminderToggle = onReminderToggle,
                    onCancelReminder = onCancelReminder,
                    modifier = modifier
                )
            }
        }

        is ResourceState.Error -> {
            // A failed refresh that still holds a previous, non-empty list shows that list instead
            // of the error panel; a null, empty or non-list cache falls through to the error
            // layout.
            val cachedList = matchesState.cachedData as? List<Match>
            if (!cachedList.isNullOrEmpty()) {
                HomeScreenContent(
                    list = cachedList,
                    config = config,
                    favoriteIds = favoriteIds,
                    reminderIds = reminderIds,
                    selectedCategory = selectedCategory,
                    onCategoryChange = { selectedCategory = it },
                    selectedFilter = selectedFilter,
                    onFilterChange = { selectedFilter = it },
                    onMatchClick = onMatchClick,
                    onFavoriteToggle = onFavoriteToggle,
                    onReminderToggle = onReminderToggle,
                    onCancelReminder = onCancelReminder,
                    modifier = modifier
                )
            } else {
                Box(
                    modifier = modifier.fillMaxSize().background(Color(0xFF111827)).padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.Warning, null, modifier = Modifier.size(52.dp), tint = HelyOrangeAccent)
                        Spacer(modifier = Modifier.height(14.dp))
                        Text("Connection Error", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Spacer(modifier = Modifier.height(6.dp))
                        // Shows the failure text carried by the error state, centred because it
                        // may wrap over several lines.
                        Text(matchesState.message, color = Color(0xFF94A3B8), style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                        Spacer(modifier = Modifier.height(18.dp))
                        Button(
                            onClick = onRefresh,
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF14B8A6))
                        ) {
                            Text(text = "Retry Connection", fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
        else -> {
            // Any other state type draws only the dark background, with no text or retry control.
            Box(modifier = modifier.fillMaxSize().background(Color(0xFF111827)))
        }
    }
}

/**
 * Builds the derived lists first, then the lazy layout; the chip counts and the rendered cards
 * come from the same remembered lists, so each count matches what its chip shows.
 */
@Composable
private fun HomeScreenContent(
    list: List<Match>,
    config: AppConfig,
    favoriteIds: Set<String>,
    reminderIds: Set<String>,
    selectedCategory: String,
    onCategoryChange: (String) -> Unit,
    selectedFilter: Int,
    onFilterChange: (Int) -> Unit,
    onMatchClick: (Match) -> Unit,
    onFavoriteToggle: (Match) -> Unit,
    onReminderToggle: (Match, Int) -> Unit,
    onCancelReminder: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    // Exclude entries whose stable id or match id is "fancode_live_stream"
    val filteredRealList = remember(list) {
        list.filterNot { it.stableId == "fancode_live_stream" || it.matchId == "fancode_live_stream" }
    }

    // Fixed tabs All, Football, Basketball, Cricket first, then any other categories found in the list
    val categories = remember(filteredRealList) {
        // Worked example: categories Cricket, Tennis and football yield All, Football, Basketball,
        // Cricket, Tennis, football, because distinct compares case-sensitively while the All and
        // Basketball exclusions ignore case.
        val hardcoded = listOf("All", "Football", "Basketball", "Cricket")
        val extra = filteredRealList.map { it.category }
            .filter { it.isNotBlank() && !it.equals("All", ignoreCase = true) && !it.equals("Basketball", ignoreCase = true) }
            .distinct()
        (hardcoded + extra).distinct()
    }

    // Reruns only when the source list or the tab changes, and every later list derives from this
    // one.
    val categoryFiltered = remember(filteredRealList, selectedCategory) {
        // Both checks ignore case, so a tab named "all" or "BASKETBALL" takes the same branch as
        // the fixed tabs.
        val isAll = selectedCategory.equals("All", ignoreCase = true)
        val isBasketball = selectedCategory.equals("Basketball", ignoreCase = true)
        filteredRealList.filter { match ->
            when {
                isAll -> !match.isBasketball()
                isBasketball -> match.isBasketball()
                else -> match.category.equals(selectedCategory, ignoreCase = true) && !match.isBasketball()
            }
        }
    }

    // Keyed on the list, so the clock is read once per new list rather than on each recomposition;
    // the time windows below stay fixed until fresh data arrives.
    val nowMs = remember(filteredRealList) { System.currentTimeMillis() }
    // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day ahead of nowMs; the Long literal keeps the
    // product in Long arithmetic.
    val endOfDayMs = remember(nowMs) { nowMs + 24 * 60 * 60 * 1000L }

    // Live matches, upcoming ones starting within the next day (or without a start time),
    // and matches completed in the last 12 hours.
    val timeFiltered = remember(categoryFiltered, nowMs, endOfDayMs) {
        // Branches are tried in order, so a live match is kept before its start or end time is
        // looked at.
        categoryFiltered.filter { match ->
            when {
                match.isLive -> true
                // The range starts at 1, not at nowMs, so an upcoming match whose start has
                // already passed is still kept; with nowMs 1,000,000,000 the window is
                // 1..1,086,400,000 and a start of 1,050,000,000 passes, while a start of 0 or
                // below passes through the second test.
                match.isUpcoming &&
                    (match.parsedStartEpochMillis in 1..endOfDayMs || match.parsedStartEpochMillis <= 0L) -> true
                // 12 × 3600 × 1000 = 43,200,000 ms, so a completed match stays if it ended no
                // earlier than twelve hours before nowMs.
                match.isCompleted -> match.effectiveEndEpochMillis >= nowMs - 12 * 3600 * 1000L
                else -> false
            }
        }
    }

    // Recent falls back in two steps. If the time windows leave nothing, it shows live and
    // upcoming matches. If there are none, it shows the whole category. Its chip counts this list.
    val recentList = remember(categoryFiltered, timeFiltered) {
        if (timeFiltered.isEmpty()) {
            // Fallback to live and upcoming matches if strict date logic filtered everything
            val fallback = categoryFiltered.filter { it.isLive || it.isUpcoming }
            // For example, if a category holds only matches that ended two days ago, nothing is
            // live or upcoming, so Recent shows those finished matches rather than an empty list.
            fallback.ifEmpty { categoryFiltered }
        } else {
            timeFiltered
        }
    }

    // Recent reads the fallback list, while Live, Upcoming and All read the category list
    // directly, so the time window shapes only the Recent chip.
    val filterList = remember(categoryFiltered, recentList, selectedFilter) {
        val source = when (selectedFilter) {
            0 -> recentList
            1 -> categoryFiltered.filter { it.isLive }
            2 -> categoryFiltered.filter { it.isUpcoming }
            else -> categoryFiltered
        }
        // Every chip's list goes through the same Match comparator, so ordering does not depend on
        // which source was picked.
        source.sortedWith { a, b -> Match.compareStatusAndStartTime(a, b) }
    }

    // Counted over the whole category rather than the time window, matching what chips 1 and 2
    // display.
    val liveCount = remember(categoryFiltered) { categoryFiltered.count { it.isLive } }
    val upcomingCount = remember(categoryFiltered) { categoryFiltered.count { it.isUpcoming } }

    // The bottom content padding leaves the final entries scrollable clear of the bottom 85 dp of
    // the screen.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF111827))
            .testTag("home_screen_list"),
        contentPadding = PaddingValues(bottom = 85.dp)
    ) {
        // Category circles
        item {
            LazyRow(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                contentPadding = PaddingValues(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Each circle counts what its tab shows, by the same basketball rule as categoryFiltered.
                val categoryContent = CategoryItemContent(categories, selectedCategory, filteredRealList, onCategoryChange)
                // One circle per category index; the lambda is built once per composition of this
                // item and reused for every index.
                items(categories.size) { index -> with(categoryContent) { invoke(index) } }
            }
        }

        // Navigation Segments Bar
        item {
            // Each option index must match a branch of the when in filterList (0 Recent, 1 Live, 2
            // Upcoming, else All).
            val options = listOf(
                FilterOption("Recent", recentList.size, 0),
                FilterOption("Live", liveCount, 1),
                FilterOption("Upcoming", upcomingCount, 2),
                FilterOption("All", categoryFiltered.size, 3)
            )
            
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Options are always built in the same order, so each chip's remembered focus flag
                // below stays attached to the same chip across recompositions.
                options.forEach { option ->
                    val selected = selectedFilter == option.index
                    // Each chip keeps its own focus flag, updated by onFocusChanged and read for
                    // its colours and text weight.
                    var filterFocused by remember { mutableStateOf(false) }
                    
                    // Focus is checked before selection, so a focused chip shows the focus colours
                    // even when it is also the selected one.
                    val bgColor = if (filterFocused) Color(0xFF0F766E) else if (selected) Color(0xFF0D9488) else Color(0xFF1E293B)
                    val borderColor = if (filterFocused) Color(0xFF38BDF8) else if (selected) Color(0xFF14B8A6) else Color(0xFF334155)
                    val borderWidth = if (filterFocused) 2.dp else 1.dp

                    // clip comes before clickable so the press ripple follows the rounded shape,
                    // and onFocusChanged sits before focusable so it observes that focus target's
                    // state.
                    Surface(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .onFocusChanged { filterFocused = it.isFocused }
                            .focusable()
                            .clickable { onFilterChange(option.index) },
                        shape = RoundedCornerShape(20.dp),
                        color = bgColor,
                        border = BorderStroke(borderWidth, borderColor)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The check mark marks the chosen chip in addition to its colour.
                            if (selected) {
                                Icon(Icons.Filled.Check, null, modifier = Modifier.size(13.dp), tint = Color.White)
                                Spacer(modifier = Modifier.width(4.dp))
                            }
                            // Live indicator dot — shown only on Recent and Live tabs when live matches exist
                            if ((option.index == 0 || option.index == 1) && liveCount > 0) {
                                Box(
                                    modifier = Modifier
                                        .size(6.dp)
                                        .background(Color(0xFFEF4444), CircleShape)
                                )
                                Spacer(modifier = Modifier.width(5.dp))
                            }
                            Text(
                                text = "${option.label} (${option.count})",
                                color = if (selected || filterFocused) Color.White else Color(0xFF94A3B8),
                                fontSize = 12.sp,
                                fontWeight = if (selected || filterFocused) FontWeight.Bold else FontWeight.Medium
                            )
                        }
                    }
                }
            }
        }

        item {
            com.example.ui.ads.AdaptiveAdBanner(modifier = Modifier.fillMaxWidth())
        }

        // The empty state appears when the chosen chip has nothing, for example Live with no live
        // matches, even though the category itself has entries.
        if (filterList.isEmpty()) {
            item {
                Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.Warning, null, modifier = Modifier.size(42.dp), tint = HelyOrangeAccent)
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("No categories entries available.", color = Color(0xFF94A3B8), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        } else {
            // Keys are the match stableId, so stableId values must be unique within filterList,
            // because LazyColumn rejects duplicate keys.
            filterList.forEachIndexed { index, match ->
                item(key = match.stableId) {
                    MatchCard(
                        match = match,
                        isFavorite = favoriteIds.contains(match.stableId),
                        isReminderEnabled = reminderIds.contains(match.stableId),
                        onMatchClick = { onMatchClick(match) },
                        onFavoriteToggle = { onFavoriteToggle(match) },
                        onReminderToggle = { onReminderToggle(match, it) },
                        onCancelReminder = { onCancelReminder(match.stableId) },
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.5.dp)
                    )
                }
                // An inline banner follows every third card except when that card is the last;
                // with 7 matches, ads come after indices 2 and 5, while with 6 matches only after
                // index 2, since index 5 is last.
                if ((index + 1) % 3 == 0 && index < filterList.size - 1) {
                    // The index in the key keeps each inline banner's key distinct from the others
                    // and from the match keys.
                    item(key = "ad_home_inline_small_$index") {
                        com.example.ui.ads.AdaptiveAdBanner(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            // The bottom banner is added only when there is at least one card, since the empty
            // branch above skips it.
            item(key = "ad_home_bottom") {
                com.example.ui.ads.RectangleAdBanner(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }
        }
    }
}

/**
 * Draws one category circle with a label underneath; focus and selection change its colours, and a
 * tap calls onClick.
 */
@Composable
fun CategoryCircleItem(
    title: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Local to each circle, so only the focused circle takes the focus styling.
    var circleFocused by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .onFocusChanged { circleFocused = it.isFocused }
            .focusable()
            .clickable { onClick() }
            .testTag("category_circle_${title.lowercase()}"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Focus takes priority over selection for the fill and border width, so a focused,
        // selected circle uses the focus fill and the 2.5 dp border.
        val circleBg = if (circleFocused) Color(0xFF0284C7).copy(alpha = 0.35f) else if (selected) Color(0xFF1E3A5F) else Color(0xFF1E2836)
        val circleBorderWidth = if (circleFocused) 2.5.dp else if (selected) 1.5.dp else 1.dp

        Surface(
            modifier = Modifier.size(54.dp),
            shape = CircleShape,
            color = circleBg,
            border = BorderStroke(
                circleBorderWidth,
                if (circleFocused || selected) Color(0xFF38BDF8) else Color(0xFF334155)
            )
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The All tab shows a text label instead of an icon, so getCategoryVector is never
                // asked for "All" here.
                if (title.equals("All", ignoreCase = true)) {
                    Text(
                        text = "ALL",
                        color = if (circleFocused || selected) Color(0xFF38BDF8) else Color.White,
                        fontWeight = FontWeight.Black,
                        fontSize = 13.sp
                    )
                } else {
                    // The title doubles as the icon's content description, since the label text
                    // below is a separate element.
                    val catVector = getCategoryVector(title)
                    Icon(
                        imageVector = catVector,
                        contentDescription = title,
                        modifier = Modifier.size(24.dp),
                        tint = if (circleFocused || selected) Color(0xFF38BDF8) else Color(0xFFCBD5E1)
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = title,
            color = if (circleFocused || selected) Color(0xFF38BDF8) else Color(0xFF94A3B8),
            fontSize = 11.5.sp,
            fontWeight = if (circleFocused || selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1
        )
    }
}

/**
 * Maps a free-form category name to a Material sports icon by substring match on the lowercased,
 * trimmed name, falling back to the generic sports icon.
 */
fun getCategoryVector(category: String): ImageVector {
    val lower = category.lowercase().trim()
    // Checks run top to bottom and the first match wins; for example "Basketball" misses cricket,
    // football and soccer, then hits "basket", and "Boxing" hits "box".
    return when {
        lower.contains("cricket") -> Icons.Filled.SportsCricket
        lower.contains("football") || lower.contains("soccer") -> Icons.Filled.SportsSoccer
        lower.contains("basket") -> Icons.Filled.SportsBasketball
        lower.contains("box") || lower.contains("fight") || lower.contains("mma") -> Icons.Filled.SportsMma
        // These are plain substring checks, so any name that contains "f1", such as a name with it
        // embedded in a longer word, also gets the motorsport icon.
        lower.contains("motor") || lower.contains("f1") || lower.contains("racing") -> Icons.Filled.SportsMotorsports
        lower.contains("tennis") -> Icons.Filled.SportsTennis
        lower.contains("baseball") -> Icons.Filled.SportsBaseball
        else -> Icons.Filled.Sports
    }
}
