/*
 * Builds the app's whole UI in one Compose tree, which shows a splash, a match detail view, or a
 * tabbed shell with a drawer and either a bottom bar or a side rail. Match, stream, channel and
 * config data come from MatchRepository as observed state, while favorites and reminders come from
 * their own repositories. User actions flow back through callbacks that select a match, switch
 * tabs or call those repositories. Navigation lives in local state: the current tab, a stack of
 * earlier tabs, and the selected match, which three back handlers unwind. Most navigation passes
 * through a reward-ad gate that may show a dialog first and defer the action until it is
 * dismissed, with the last ad time kept in shared preferences.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.core.data.FavoritesRepository
import com.example.core.data.MatchRepository
import com.example.core.model.AppConfig
import com.example.core.model.Match
import com.example.core.util.TvUtils
import com.example.features.channels.ChannelsScreen
import com.example.features.favorites.FavoritesScreen
import com.example.features.home.HomeScreen
import com.example.features.player.MatchDetailScreen
import com.example.features.settings.SettingsScreen
import com.example.reminders.MatchReminderScheduler
import com.example.ui.ads.SkyscraperAdBanner
import com.example.ui.ads.InAppRewardAdDialog
import com.example.ui.components.HelyHeader
import com.example.ui.components.HelyTvLogo
import com.example.ui.splash.SplashScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.update.AppUpdateDialog
import kotlinx.coroutines.launch

/**
 * Holds no fields of its own; all UI state lives in remembered Compose state inside onCreate, so
 * none of it survives a recreation of the activity.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before hideNotificationBar, so the bar appearance flags set there are applied after
        // edge-to-edge has set its own defaults and are not overwritten by them.
        enableEdgeToEdge()
        
        // Completely hide notification bar and app status bar at top
        hideNotificationBar()

        // Set default orientation based on device type
        if (!TvUtils.isTvDevice(this)) {
            // Set before setContent so the first frame already uses the chosen orientation; the
            // orientation effect inside the content applies the same choice again after
            // composition.
            requestedOrientation = handheldOrientation()
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // All three are built from the application context, so they hold no reference to this
        // activity, and every screen below shares these same instances.
        val repository = MatchRepository(applicationContext)
        val favoritesRepository = FavoritesRepository(applicationContext)
        val scheduler = MatchReminderScheduler(applicationContext)

        // Match to open, if the launching intent carries one
        val targetMatchId: String? = intent?.getStringExtra("nav_match_id")

        setContent {
            MyApplicationTheme {
                val context = LocalContext.current
                // Remembered per context, so the device check runs once rather than on every
                // recomposition.
                val isTv = remember(context) { TvUtils.isTvDevice(context) }
                val coroutineScope = rememberCoroutineScope()
                // Shared by the drawer, the header's menu button and the first back handler; they
                // open or close it through coroutineScope because those drawer calls suspend.
                val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
                
                // Back navigation states
                var tab by remember { mutableStateOf(AppTab.HOME) }
                // Stack of tabs left behind: navigateToTab pushes the old tab and the back handler
                // pops the newest. Going Home, then Channels, then Favorites leaves [HOME,
                // CHANNELS], and two back presses return to Home.
                val tabHistory = remember { mutableStateListOf<AppTab>() }
                // The state itself is handed to pollMatches, which reads it on every pass.
                val selectedMatchState = remember { mutableStateOf<Match?>(null) }
                var selectedMatch by selectedMatchState
                // True until SplashScreen reports it has finished; while it is true only the
                // splash and the two dialogs at the end of this block can be on screen.
                var showSplash by remember { mutableStateOf(true) }
                // Set from the remote config or from Settings; while this or forceUpdate is true,
                // the reward ad is held back and the update dialog can show.
                var updateAvailable by remember { mutableStateOf(false) }
                var forceUpdate by remember { mutableStateOf(false) }
                // One flag drives the reward dialog. Several paths set it, and setting it while it
                // is already true still gives a single dialog.
                var showRewardAd by remember { mutableStateOf(false) }
                // Limits the after-splash ad to one per composition, even if the splash callback
                // fires again.
                var splashDismissed by remember { mutableStateOf(false) }
                val sharedPrefs = remember(context) {
                    context.getSharedPreferences("helytv_ad_prefs", Context.MODE_PRIVATE)
                }
                // Seeded from preferences. With no stored value it is 0, so the elapsed time
                // equals the current epoch time and the first check always finds an ad due.
                var lastRewardAdTimestamp by remember {
                    mutableLongStateOf(sharedPrefs.getLong("last_reward_ad_timestamp", 0L))
                }
                // Action held back while a reward dialog is open; it runs only from the dialog's
                // onDismiss.
                var pendingRewardAction by remember { mutableStateOf<(() -> Unit)?>(null) }

                // Shows the reward ad first when one is due, otherwise runs onDone right away
                fun triggerRewardAdIfEligible(onDone: () -> Unit = {}) {
                    // The gate never shows an ad while a match is open, an update is pending or on
                    // TV; in those cases the action runs at once.
                    if (selectedMatch != null || forceUpdate || updateAvailable || isTv) {
                        onDone()
                        return
                    }
                    val currentTime = System.currentTimeMillis()
                    val timeElapsed = currentTime - lastRewardAdTimestamp
                    // 20 * 60 * 1000 ms is 20 minutes. With the last ad 19 minutes ago, a tap runs
                    // onDone at once; at 20 minutes or more the dialog opens and onDone waits for
                    // it.
                    if (timeElapsed >= 20 * 60 * 1000L) {
                        pendingRewardAction = onDone
                        showRewardAd = true
                        // Stamping now, before the dialog closes, means a second trigger while the
                        // dialog is open sees almost no elapsed time. It then runs its action
                        // directly instead of replacing pendingRewardAction.
                        lastRewardAdTimestamp = currentTime
                        sharedPrefs.edit().putLong("last_reward_ad_timestamp", currentTime).apply()
                    } else {
                        onDone()
                    }
                }

                fun navigateToTab(newTab: AppTab) {
                    // Picking the tab that is already shown does nothing: no ad check and no
                    // history entry.
                    if (tab == newTab) return
                    // The history push sits inside the deferred block, so a tab switch held behind
                    // an ad changes neither tab nor history until the dialog closes.
                    triggerRewardAdIfEligible {
                        tabHistory.add(tab)
                        tab = newTab
                    }
                }

                // isTv is remembered per context, so in practice this runs once after first
                // composition and reapplies landscape on TV.
                LaunchedEffect(isTv) {
                    if (isTv) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                }

                // Handle system back press
                BackHandler(enabled = drawerState.isOpen) {
                    // Enabled only while the drawer is open, so the back press closes the drawer
                    // instead of changing the tab.
                    coroutineScope.launch { drawerState.close() }
                }
                BackHandler(enabled = selectedMatch != null) {
                    if (!isTv) {
                        // Forces portrait on handheld devices. Because selectedMatch then changes,
                        // the orientation effect runs and sets handheldOrientation(), which turns
                        // this back to unspecified on screens at least 600dp wide.
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                    selectedMatch = null
                    // Called after the selection is cleared, so the gate no longer sees an open
                    // match and may show an ad with nothing deferred.
                    triggerRewardAdIfEligible()
                }
                // Enabled only with no match and no open drawer and somewhere to go back to. On
                // Home with an empty history it is off, so the press falls through to the system's
                // default back handling.
                BackHandler(enabled = selectedMatch == null && !drawerState.isOpen && (tab != AppTab.HOME || tabHistory.isNotEmpty())) {
                    if (tabHistory.isNotEmpty()) {
                        // Pops the most recent tab: on Favorites with [HOME, CHANNELS], back goes
                        // to Channels and leaves [HOME].
                        tab = tabHistory.removeAt(tabHistory.size - 1)
                    } else {
                        // Fallback when the tab is not Home but the history is empty.
                        tab = AppTab.HOME
                    }
                }

                // Each repository stream becomes Compose state here, so a new value recomposes
                // every screen that reads it.
                val matches by repository.matchesState.collectAsState()
                val streams by repository.streams.collectAsState()
                val channelsState by repository.channelsState.collectAsState()
                val appConfig by repository.appConfig.collectAsState()
                val favoriteIds by favoritesRepository.favoriteIds.collectAsState()
                val scheduledMatchIds by scheduler.scheduledMatchIds.collectAsState()

                // Permission launch for scheduling notifications
                val permissionLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestPermission(),
                    onResult = { }
                )

                LaunchedEffect(Unit) {
                    // Notification permission is requested at runtime only from Android 13
                    // (TIRAMISU) onward, and TVs are skipped. The result callback is empty, so a
                    // denial changes nothing in this code.
                    if (!isTv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) {
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                    // The first full refresh finishes inside this one-shot effect before the
                    // polling call that follows it starts.
                    repository.refreshAll()
                    // Then refreshes in the background for as long as this content is composed.
                    pollMatches(repository, selectedMatchState)
                }

                // Startup ad check, separate from the after-splash one. It reads the update flags
                // at the moment it runs, so a config that arrives later does not withdraw an ad
                // already shown.
                LaunchedEffect(Unit) {
                    val now = System.currentTimeMillis()
                    // Uses the same 20-minute threshold as triggerRewardAdIfEligible, but sets no
                    // pending action, so dismissing this dialog runs nothing afterwards.
                    if (!isTv && !forceUpdate && !updateAvailable && selectedMatch == null &&
                        now - lastRewardAdTimestamp >= 20 * 60 * 1000L
                    ) {
                        showRewardAd = true
                        lastRewardAdTimestamp = now
                        sharedPrefs.edit().putLong("last_reward_ad_timestamp", now).apply()
                    }
                }

                // Records that ON_STOP happened, so only a return from the background triggers the
                // refresh and ad check below, not the first ON_START.
                var wasInBackground by remember { mutableStateOf(false) }
                val lifecycleOwner = LocalLifecycleOwner.current
                DisposableEffect(lifecycleOwner) {
                    // The observer catches up on lifecycle events when it is added, ON_START
                    // included, but wasInBackground is still false then, so that replay does
                    // nothing. The lambda is created once yet reads forceUpdate, selectedMatch and
                    // the rest through their State delegates, so it sees current values.
                    val observer = LifecycleEventObserver { _, event ->
                        when (event) {
                            Lifecycle.Event.ON_STOP -> {
                                wasInBackground = true
                            }
                            Lifecycle.Event.ON_START -> {
                                if (wasInBackground) {
                                    // Returning from background: refresh remote data
                                    wasInBackground = false
                                    // Launched on the composition's scope, so the refresh is
                                    // cancelled if this content leaves composition.
                                    coroutineScope.launch {
                                        repository.refreshAll()
                                    }
                                    
                                    // The flag is cleared on the first return that finds it set,
                                    // so it suppresses exactly one ad check.
                                    val isAdRedirectPending = sharedPrefs.getBoolean("is_ad_redirect_pending", false)
                                    if (isAdRedirectPending) {
                                        // Back from an ad redirect: skip the reward ad this time
                                        sharedPrefs.edit().putBoolean("is_ad_redirect_pending", false).apply()
                                    } else {
                                        // Show the reward ad again once 3 minutes have passed since the last one
                                        val now = System.currentTimeMillis()
                                        val timeElapsed = now - lastRewardAdTimestamp
                                        // 3 * 60 * 1000 ms is 3 minutes, shorter than the
                                        // 20-minute gate: a return 5 minutes after the last ad
                                        // shows one here, while a tab switch at that point would
                                        // not.
                                        if (timeElapsed >= 3 * 60 * 1000L && !forceUpdate && !updateAvailable && !isTv && selectedMatch == null) {
                                            showRewardAd = true
                                            lastRewardAdTimestamp = now
                                            sharedPrefs.edit().putLong("last_reward_ad_timestamp", now).apply()
                                        }
                                    }
                                }
                            }
                            else -> {}
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose {
                        // Removing the observer on dispose keeps it from outliving this
                        // composition or piling up when lifecycleOwner changes.
                        lifecycleOwner.lifecycle.removeObserver(observer)
                    }
                }

                // Keyed on stableId rather than the Match object. A refreshed copy of the same
                // match does not restart the load, while selecting another match restarts the
                // effect for the new one.
                LaunchedEffect(selectedMatch?.stableId) {
                    selectedMatch?.let { repository.loadStreamsForMatch(it) }
                }

                // Check for an app update whenever the config changes
                LaunchedEffect(appConfig) {
                    // A null config, before the first load, leaves both flags as they are.
                    appConfig?.let {
                        // Compared with the built-in version literal. The same literal is passed to
                        // SplashScreen and AppUpdateDialog, so all three must change together.
                        if (it.isUpdateAvailable("1.1.4")) {
                            // Whether the prompt can be dismissed comes straight from the config.
                            forceUpdate = it.isForceUpdate
                            updateAvailable = true
                        } else {
                            // A later config with no newer version clears the prompt.
                            forceUpdate = false
                            updateAvailable = false
                        }
                    }
                }

                // Deep link navigation handling
                var deepLinkApplied by remember { mutableStateOf(false) }
                LaunchedEffect(matches, targetMatchId) {
                    // Keyed on matches, so the lookup is retried while the list changes until the
                    // match is found; once selected, later lists leave the selection alone.
                    if (targetMatchId != null && !deepLinkApplied) {
                        // Looks up the extra's id in the current repository data. A miss leaves
                        // deepLinkApplied false, so the next matches value retries.
                        val match = repository.getMatchById(targetMatchId)
                        if (match != null) {
                            selectedMatch = match
                            deepLinkApplied = true
                        }
                    }
                }

                // Determine rail layout vs bottom navigation
                val configuration = LocalConfiguration.current
                // Tablet-optimized safe width check (width >= 720.dp or TV)
                val isTwoPaneLayout = configuration.screenWidthDp >= 720 || isTv

                // Manage screen orientation
                LaunchedEffect(selectedMatch, isTv) {
                    // This runs after first composition and on every selection change, so it
                    // repeats onCreate's choice.
                    if (!isTv) {
                        // On handheld screens at least 600dp wide this is unspecified, which also
                        // undoes the portrait set by the back paths when a match is closed.
                        requestedOrientation = handheldOrientation()
                    } else {
                        // TV stays landscape whatever the selection.
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                }

                // The reward and update dialogs at the end of this block sit outside this if, so
                // they can appear over the splash too.
                if (showSplash) {
                    SplashScreen(
                        version = "1.1.4",
                        onSplashFinished = {
                            showSplash = false
                            if (!splashDismissed && !forceUpdate) {
                                // The after-splash ad is held back only by a forced update; it
                                // does not check isTv or the stored timestamp.
                                showRewardAd = true
                                splashDismissed = true
                            }
                        }
                    )
                } else {
                    // The let block ends in a Unit-returning composable, so its result is never
                    // null and the run branch composes only when no match is selected.
                    selectedMatch?.let { match ->
                        // Prefer the repository's latest copy of the match
                        val activeMatch = remember(matches, match) {
                            // Looks up by stableId, then by matchId, then falls back to the
                            // selected object itself. A selection the repository cannot find still
                            // renders, and a found one follows repository updates because the key
                            // includes matches.
                            repository.getMatchById(match.stableId) ?: repository.getMatchById(match.matchId) ?: match
                        }
                        // Recomputed when the resolved match or the streams state changes, so
                        // streams loaded by the stableId effect show up here.
                        val matchStreams = remember(activeMatch, streams) { repository.getStreamsForMatch(activeMatch) }
                        // The favorite and reminder flags test membership by stableId, the same
                        // key cancelReminder receives.
                        MatchDetailScreen(
                            match = activeMatch,
                            streams = matchStreams,
                            isFavorited = activeMatch.stableId in favoriteIds,
                            isScheduled = activeMatch.stableId in scheduledMatchIds,
                            onToggleFavorite = { favoritesRepository.toggleFavorite(activeMatch) },
                            onSchedule = { mins -> scheduler.scheduleReminder(activeMatch, mins) },
                            onCancelSchedule = { scheduler.cancelReminder(activeMatch.stableId) },
                            onBack = { 
                                // Restore Portrait Orientation when going back from Player to Home
                                if (!isTv) {
                                    // Mirrors the detail back handler: portrait on handheld, clear
                                    // the selection, then a possible ad with nothing deferred.
                                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                }
                                selectedMatch = null
                                triggerRewardAdIfEligible {}
                            }
                        )
                    } ?: run {
                        // Composed only with no match selected. drawerState is remembered above,
                        // so the drawer's open or closed value persists while the detail view is
                        // shown.
                        ModalNavigationDrawer(
                            drawerContent = {
                                ModalDrawerSheet(
                                    drawerContainerColor = Color(0xFF1E2836),
                                    drawerContentColor = Color.White
                                ) {
                                    // Drawer header
                                    Spacer(modifier = Modifier.height(16.dp))
                                    // Drawer header: logo, tagline and a divider above the tab
                                    // entries.
                                    Box(modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
                                        HelyTvLogo()
                                    }
                                    Text(
                                        text = "Watch Live Sports & Schedules",
                                        color = Color(0xFF94A3B8),
                                        fontSize = 12.sp,
                                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)
                                    )
                                    Spacer(modifier = Modifier.height(12.dp))
                                    Divider(color = Color(0xFF334155))
                                    Spacer(modifier = Modifier.height(8.dp))

                                    // Each drawer entry requests its tab and closes the drawer
                                    // right away. If an ad is due, the drawer is already closed
                                    // while the tab switch waits for the dialog.
                                    NavigationDrawerItem(
                                        label = { Text("Home") },
                                        selected = tab == AppTab.HOME,
                                        onClick = { 
                                            navigateToTab(AppTab.HOME)
                                            coroutineScope.launch { drawerState.close() } 
                                        },
                                        modifier = Modifier.padding(horizontal = 12.dp),
                                        icon = { Icon(AppTab.HOME.unselectedIcon, contentDescription = null) },
                                        colors = NavigationDrawerItemDefaults.colors(
                                            selectedContainerColor = Color(0xFF14B8A6).copy(alpha = 0.2f),
                                            unselectedContainerColor = Color.Transparent,
                                            selectedTextColor = Color(0xFF38BDF8),
                                            unselectedTextColor = Color(0xFFE2E8F0)
                                        )
                                    )
                                    // Same pattern as Home. Drawer icons always use
                                    // unselectedIcon, unlike the bottom bar and rail, which switch
                                    // icons on selection.
                                    NavigationDrawerItem(
                                        label = { Text("Channels") },
                                        selected = tab == AppTab.CHANNELS,
                                        onClick = { 
                                            navigateToTab(AppTab.CHANNELS)
                                            coroutineScope.launch { drawerState.close() } 
                                        },
                                        modifier = Modifier.padding(horizontal = 12.dp),
                                        icon = { Icon(AppTab.CHANNELS.unselectedIcon, contentDescription = null) },
                                        colors = NavigationDrawerItemDefaults.colors(
                                            selectedContainerColor = Color(0xFF14B8A6).copy(alpha = 0.2f),
                                            unselectedContainerColor = Color.Transparent,
                                            selectedTextColor = Color(0xFF38BDF8),
                                            unselectedTextColor = Color(0xFFE2E8F0)
                                        )
                                    )
                                    NavigationDrawerItem(
                                        label = { Text("Favorites") },
                                        selected = tab == AppTab.FAVORITES,
                                        onClick = { 
                                            navigateToTab(AppTab.FAVORITES)
                                            coroutineScope.launch { drawerState.close() } 
                                        },
                                        modifier = Modifier.padding(horizontal = 12.dp),
                                        icon = { Icon(AppTab.FAVORITES.unselectedIcon, contentDescription = null) },
                                        colors = NavigationDrawerItemDefaults.colors(
                                            selectedContainerColor = Color(0xFF14B8A6).copy(alpha = 0.2f),
                                            unselectedContainerColor = Color.Transparent,
                                            selectedTextColor = Color(0xFF38BDF8),
                                            unselectedTextColor = Color(0xFFE2E8F0)
                                        )
                                    )
                                    // The four entries match AppTab but are written out one by
                                    // one, so adding a tab means adding an entry here as well as
                                    // to the enum.
                                    NavigationDrawerItem(
                                        label = { Text("Settings") },
                                        selected = tab == AppTab.SETTINGS,
                                        onClick = { 
                                            navigateToTab(AppTab.SETTINGS)
                                            coroutineScope.launch { drawerState.close() } 
                                        },
                                        modifier = Modifier.padding(horizontal = 12.dp),
                                        icon = { Icon(AppTab.SETTINGS.unselectedIcon, contentDescription = null) },
                                        colors = NavigationDrawerItemDefaults.colors(
                                            selectedContainerColor = Color(0xFF14B8A6).copy(alpha = 0.2f),
                                            unselectedContainerColor = Color.Transparent,
                                            selectedTextColor = Color(0xFF38BDF8),
                                            unselectedTextColor = Color(0xFFE2E8F0)
                                        )
                                    )

                                    // The weighted spacer pushes the rate entry and the banner to
                                    // the bottom of the sheet.
                                    Spacer(modifier = Modifier.weight(1f))
                                    Divider(color = Color(0xFF334155))
                                    NavigationDrawerItem(
                                        label = { Text("Rate us") },
                                        selected = false,
                                        onClick = { 
                                            try {
                                                // Any exception while starting the view intent, such
                                                // as no app able to handle it, is swallowed and the
                                                // tap does nothing.
                                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://sportsapp.example"))
                                                context.startActivity(intent)
                                            } catch (e: Exception) { }
                                        },
                                        modifier = Modifier.padding(12.dp),
                                        icon = { Icon(Icons.Filled.Star, contentDescription = null) },
                                        colors = NavigationDrawerItemDefaults.colors(
                                            unselectedContainerColor = Color.Transparent,
                                            unselectedTextColor = Color(0xFF94A3B8)
                                        )
                                    )
                                    
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(bottom = 12.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        SkyscraperAdBanner(
                                            preferTall = false
                                        )
                                    }
                                }
                            },
                            drawerState = drawerState
                        ) {
                            // A zero contentWindowInsets means the scaffold adds no system-bar
                            // padding, so paddingValues covers only the top and bottom bars. In
                            // the header, search and favorite both go through navigateToTab, and
                            // the favorite icon's state only shows whether any favorite exists.
                            Scaffold(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(Color(0xFF111827)),
                                topBar = {
                                    HelyHeader(
                                        onMenuClick = { coroutineScope.launch { drawerState.open() } },
                                        onSearchClick = { 
                                            navigateToTab(AppTab.CHANNELS)
                                        },
                                        onFavoriteClick = { 
                                            navigateToTab(AppTab.FAVORITES)
                                        },
                                        isFavorite = favoriteIds.isNotEmpty()
                                    )
                                },
                                bottomBar = {
                                    if (!isTwoPaneLayout) {
                                        // Shown only when the layout is not two-pane, that is,
                                        // screen width under 720dp and not a TV. The width is the
                                        // current one, unlike the 600dp smallest-width test, so a
                                        // tablet can swap between bar and rail when rotated.
                                        NavigationBar(
                                            containerColor = Color(0xFF0F172A),
                                            contentColor = Color.White,
                                            tonalElevation = 8.dp
                                        ) {
                                            // One item per AppTab constant in declaration order.
                                            // The test tag uses the lowercased name, so HOME
                                            // becomes nav_item_home.
                                            AppTab.values().forEach { t ->
                                                NavigationBarItem(
                                                    selected = tab == t,
                                                    onClick = { navigateToTab(t) },
                                                    icon = {
                                                        Icon(
                                                            imageVector = if (tab == t) t.selectedIcon else t.unselectedIcon,
                                                            contentDescription = t.title,
                                                            modifier = Modifier.size(24.dp)
                                                        )
                                                    },
                                                    modifier = Modifier.testTag("nav_item_${t.name.lowercase()}"),
                                                    label = {
                                                        Text(
                                                            text = t.title, 
                                                            fontSize = 11.sp,
                                                            fontWeight = if (tab == t) FontWeight.Bold else FontWeight.Normal
                                                        )
                                                    },
                                                    colors = NavigationBarItemDefaults.colors(
                                                        selectedIconColor = Color(0xFF14B8A6),
                                                        selectedTextColor = Color(0xFF14B8A6),
                                                        indicatorColor = Color(0xFF14B8A6).copy(alpha = 0.15f),
                                                        unselectedIconColor = Color(0xFF64748B),
                                                        unselectedTextColor = Color(0xFF64748B)
                                                    )
                                                )
                                            }
                                        }
                                    }
                                },
                                contentWindowInsets = WindowInsets(0, 0, 0, 0)
                            ) { paddingValues ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(paddingValues),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    if (isTwoPaneLayout) {
                                        // In two-pane mode the rail takes the bottom bar's place,
                                        // on the left of the content in the same Row.
                                        NavigationRail(
                                            containerColor = Color(0xFF0F172A),
                                            contentColor = Color.White
                                        ) {
                                            Spacer(modifier = Modifier.height(12.dp))
                                            AppTab.values().forEach { t ->
                                                val isSelected = tab == t
                                                // Focus state is remembered per loop position and
                                                // drives both the border and the brighter unselected
                                                // colors while a D-pad rests on the item.
                                                var isFocused by remember { mutableStateOf(false) }
                                                NavigationRailItem(
                                                    selected = isSelected,
                                                    onClick = { navigateToTab(t) },
                                                    icon = {
                                                        Icon(
                                                            imageVector = if (isSelected) t.selectedIcon else t.unselectedIcon,
                                                            contentDescription = t.title,
                                                            modifier = Modifier.size(24.dp)
                                                        )
                                                    },
                                                    label = { Text(text = t.title, fontSize = 12.sp) },
                                                    modifier = Modifier
                                                        .padding(vertical = 4.dp, horizontal = 4.dp)
                                                        .onFocusChanged { isFocused = it.isFocused }
                                                        .then(
                                                            // Highlight the rail item that has D-pad focus
                                                            if (isFocused) Modifier
                                                                .background(Color(0xFF1E293B), RoundedCornerShape(12.dp))
                                                                .border(2.dp, Color(0xFF38BDF8), RoundedCornerShape(12.dp))
                                                            else Modifier
                                                        )
                                                        .testTag("rail_item_${t.name.lowercase()}"),
                                                    colors = NavigationRailItemDefaults.colors(
                                                        selectedIconColor = Color(0xFF38BDF8),
                                                        selectedTextColor = Color(0xFF38BDF8),
                                                        indicatorColor = Color(0xFF0284C7).copy(alpha = 0.25f),
                                                        unselectedIconColor = if (isFocused) Color.White else Color(0xFF94A3B8),
                                                        unselectedTextColor = if (isFocused) Color.White else Color(0xFF94A3B8)
                                                    )
                                                )
                                            }
                                            // The weighted spacer sends the banner to the bottom
                                            // of the rail.
                                            Spacer(modifier = Modifier.weight(1f))
                                            SkyscraperAdBanner(
                                                preferTall = false
                                            )
                                            Spacer(modifier = Modifier.height(10.dp))
                                        }
                                    }

                                    // Takes all the width left after the rail, or the full width
                                    // when no rail is shown.
                                    Box(
                                        modifier = Modifier
                                            .weight(1f),
                                        contentAlignment = Alignment.TopStart
                                    ) {
                                        // Only the current tab's screen is composed, so switching
                                        // tabs removes the previous screen from composition along
                                        // with its remembered state.
                                        when (tab) {
                                            AppTab.HOME -> {
                                                // Before the config loads, HomeScreen gets a default
                                                // AppConfig instead of null. Match taps set the
                                                // selection only after any due ad is dismissed.
                                                HomeScreen(
                                                    matchesState = matches,
                                                    streams = streams,
                                                    config = appConfig ?: AppConfig(),
                                                    favoriteIds = favoriteIds,
                                                    reminderIds = scheduledMatchIds,
                                                    onMatchClick = { match -> triggerRewardAdIfEligible { selectedMatch = match } },
                                                    onFavoriteToggle = { match -> favoritesRepository.toggleFavorite(match) },
                                                    onReminderToggle = { match, mins -> scheduler.scheduleReminder(match, mins) },
                                                    onCancelReminder = { id -> scheduler.cancelReminder(id) },
                                                    onRefresh = {
                                                        coroutineScope.launch {
                                                            repository.refreshAll()
                                                        }
                                                    }
                                                )
                                            }
                                            AppTab.CHANNELS -> {
                                                // A picked channel is turned into a Match with
                                                // toMatch and opens in the same detail view, through
                                                // the same ad gate.
                                                ChannelsScreen(
                                                    state = channelsState,
                                                    onChannelClick = { channel -> triggerRewardAdIfEligible { selectedMatch = channel.toMatch() } },
                                                    onRefresh = {
                                                        coroutineScope.launch {
                                                            repository.refreshAll()
                                                        }
                                                    }
                                                )
                                            }
                                            AppTab.FAVORITES -> {
                                                // Gets the full matches state and the favorite ids.
                                                // The explore action returns to Home through
                                                // navigateToTab, so it adds a history entry.
                                                FavoritesScreen(
                                                    matchesState = matches,
                                                    favoriteIds = favoriteIds,
                                                    reminderIds = scheduledMatchIds,
                                                    onMatchClick = { match -> triggerRewardAdIfEligible { selectedMatch = match } },
                                                    onFavoriteToggle = { match -> favoritesRepository.toggleFavorite(match) },
                                                    onReminderToggle = { match, mins -> scheduler.scheduleReminder(match, mins) },
                                                    onCancelReminder = { id -> scheduler.cancelReminder(id) },
                                                    onExploreMatchesClick = { navigateToTab(AppTab.HOME) }
                                                )
                                            }
                                            AppTab.SETTINGS -> {
                                                // onCheckForUpdates raises the flag directly, but
                                                // the update dialog also needs a loaded config, so
                                                // with none nothing shows. onSetAdTimestamp stamps
                                                // now and opens the reward dialog with no deferred
                                                // action.
                                                SettingsScreen(
                                                    config = appConfig,
                                                    onConfigChanged = {
                                                        coroutineScope.launch {
                                                            repository.refreshAll()
                                                        }
                                                    },
                                                    onCheckForUpdates = { updateAvailable = true },
                                                    onSetAdTimestamp = {
                                                        val now = System.currentTimeMillis()
                                                        lastRewardAdTimestamp = now
                                                        sharedPrefs.edit().putLong("last_reward_ad_timestamp", now).apply()
                                                        showRewardAd = true
                                                    },
                                                    scheduler = scheduler
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (showRewardAd) {
                    // Dismissal stamps the time again, so the next 20-minute window counts from
                    // when the dialog closed. The pending action is cleared before it is invoked,
                    // so a new deferred action set during that call is not wiped.
                    InAppRewardAdDialog(
                        onDismiss = {
                            showRewardAd = false
                            val now = System.currentTimeMillis()
                            lastRewardAdTimestamp = now
                            sharedPrefs.edit().putLong("last_reward_ad_timestamp", now).apply()
                            val action = pendingRewardAction
                            pendingRewardAction = null
                            action?.invoke()
                        }
                    )
                }

                // The !! relies on the null check in the same condition. While forceUpdate is
                // true, onDismiss leaves updateAvailable set and the dialog stays up.
                if ((forceUpdate || updateAvailable) && appConfig != null) {
                    AppUpdateDialog(
                        config = appConfig!!,
                        currentVersion = "1.1.4",
                        onDismiss = { 
                            // A forced update cannot be dismissed
                            if (!forceUpdate) updateAvailable = false
                        }
                    )
                }
            }
        }
    }
    
    override fun onResume() {
        super.onResume()
        // The status bar can come back while the activity is paused, so it is hidden again on each
        // resume.
        hideNotificationBar()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus comes back after another window such as a dialog has held it, and the status bar
        // is hidden again at that point.
        if (hasFocus) {
            hideNotificationBar()
        }
    }

    // Phones stay in portrait, and large screens rotate freely. smallestScreenWidthDp >= 600 is
    // independent of rotation, so a tablet is classified the same way in either orientation.
    private fun handheldOrientation(): Int =
        if (resources.configuration.smallestScreenWidthDp >= 600) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    private fun hideNotificationBar() {
        // A false light appearance asks for light bar icons. Only the status bar is hidden below,
        // so the navigation bar stays visible.
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false
        windowInsetsController.isAppearanceLightNavigationBars = false
        
        // Hide the status bar; a swipe shows it transiently
        windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
