/*
 * Drives MainActivity end to end under Robolectric on a phone-sized screen, with a TestApi
 * instance whose served lists the screens read. Setup happens in the constructor or before
 * rule.startApp(), and steps wait on visible text or test tags because loads finish
 * asynchronously. The tests cover the splash-to-home start, list filtering, the empty state and
 * retry, orientation on a tablet, favorites across activity recreation, and reminders from alarm
 * to notification. A last test covers the ad link handler's redirect flag.
 */
package com.example

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.core.model.Match
import com.example.reminders.MatchReminderReceiver
import com.example.reminders.MatchReminderScheduler
import com.example.ui.ads.AdsterraWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The qualifiers give a 411 by 891 dp portrait screen for every test unless a test overrides them,
 * as the tablet test does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppShellTest {
    /**
     * Declared before the rule, so it is built during construction, ahead of the activity launch;
     * tests assign api.matches to change what the next load returns.
     */
    private val api = TestApi()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs in the constructor, before JUnit applies the rule and launches MainActivity, so the
     * activity starts with these features already set.
     */
    init {
        phoneFeatures()
    }

    /**
     * Selects a bottom-bar tab by tag; for example, tab("channels") clicks the node tagged
     * nav_item_channels.
     */
    private fun tab(name: String) = rule.onNodeWithTag("nav_item_$name").performClick()

    @Test
    fun startShowsSplashThenHomeWithServedMatchesAndTheRewardAdOnce() {
        // With the clock paused, the splash is still on screen and can be asserted; autoAdvance is
        // restored before startApp so the splash can finish.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("app_splash_screen").assertExists()
        rule.mainClock.autoAdvance = true
        rule.startApp()
        // Names from several entries of the served list must reach home, not just the first.
        assertTrue(rule.hasText("Arsenal") && rule.hasText("Sevilla") && rule.hasText("Mumbai Indians"))
        // The banner's secure page loads no plain-HTTP content.
        val banner = findView(rule.activity.window.decorView) { it is WebView } as WebView
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, banner.settings.mixedContentMode)
        // The duplicate m1 entry is shown once.
        assertEquals(1, rule.onAllNodesWithText("Arsenal").fetchSemanticsNodes().size)
        // Within the cooldown, moving between tabs shows no ad.
        tab("channels")
        // Seeing the channels list first confirms the tab switch finished, so the absence of the
        // support ad's text means something.
        rule.waitForText("Sports One HD")
        assertFalse(rule.hasText("Support HelyTV"))
    }

    @Test
    fun categoryAndSegmentFilterTheList() {
        returningUser()
        rule.startApp()
        // Choosing Basketball must drop the football entry Arsenal and keep Lakers.
        rule.onNodeWithText("Basketball").performClick()
        rule.waitUntil { !rule.hasText("Arsenal") }
        assertTrue(rule.hasText("Lakers"))
        // The category is reset to All before the segment chip is tapped, so only the Live filter
        // applies; the chip label is "Live (" plus a count, hence the substring match.
        rule.onNodeWithText("All").performClick()
        rule.onNodeWithText("Live (", substring = true).performClick()
        // Sevilla must leave while Arsenal stays, which means the served data has Arsenal live and
        // Sevilla not.
        rule.waitUntil { !rule.hasText("Sevilla") }
        assertTrue(rule.hasText("Arsenal"))
    }

    @Test
    fun aLoadWithNoMatchesSaysSoAndRetryLoadsAgain() {
        returningUser()
        rule.startApp()
        // The list is saved so it can be restored before Retry.
        val served = api.matches
        api.matches = "[]"
        // Advancing the Compose clock 20 s lets a background reload pick up the empty list;
        // otherwise the first load would stay on screen.
        rule.mainClock.advanceTimeBy(20_000)
        rule.waitForText("No matches available.")
        api.matches = served
        // Arsenal only returns if Retry makes a fresh request for the restored list.
        rule.onNodeWithText("Retry").performClick()
        rule.waitForText("Arsenal")
    }

    /**
     * These qualifiers replace the class-level phone size for this test only.
     */
    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    fun aTabletKeepsAFreeOrientationOnHomeAndOnAMatch() {
        rule.startApp()
        // UNSPECIFIED means the activity requested no fixed orientation; the same is checked again
        // once the match detail is open.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
        rule.onNodeWithText("Sevilla").performClick()
        rule.waitForTag("match_detail")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
    }

    @Test
    fun heartPutsTheMatchOnFavoritesAcrossANewActivityAndBackReturnsToThePreviousTab() {
        rule.startApp()
        // The heart on match m2's card, which is the Sevilla match.
        rule.onNodeWithTag("favorite_m2").performClick()
        tab("favorites")
        rule.waitForText("Sevilla")
        // Only the hearted match may be listed.
        assertFalse(rule.hasText("Arsenal"))
        tab("settings")
        // Back from settings returns to the tab shown before it, favorites, so Sevilla shows
        // again.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Sevilla")
        // recreate() destroys and rebuilds the activity; the favorite must still be there after
        // the rebuild.
        rule.activityRule.scenario.recreate()
        // Waits until the rebuilt home has drawn its cards before navigating.
        rule.waitForText("VS")
        tab("favorites")
        rule.waitForText("Sevilla")
    }

    @Test
    fun emptyFavoritesExploreGoesHome() {
        returningUser()
        rule.startApp()
        tab("favorites")
        // The empty-favorites button leads home, which is recognised by the "Recent (" segment
        // label.
        rule.onNodeWithText("Explore Live Matches").performClick()
        rule.waitForText("Recent (", substring = true)
    }

    @Test
    fun reminderFromACardSetsAnAlarmWhoseNotificationOpensTheMatch() {
        returningUser()
        rule.startApp()
        // The card's reminder icon opens a dialog; its Set Reminder button schedules the alarm.
        rule.onNodeWithTag("reminder_m2").performClick()
        rule.onNodeWithText("Set Reminder").performClick()
        // Robolectric's alarm shadow records scheduled alarms without firing them; exactly one is
        // expected.
        val alarms = shadowOf(appContext.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(1, alarms.size)
        // savedIntent is the intent inside the alarm's PendingIntent, and it is handed to the
        // receiver below.
        val fired = shadowOf(alarms[0].operation).savedIntent
        assertEquals("m2", fired.getStringExtra(MatchReminderReceiver.EXTRA_MATCH_ID))

        // A match that already started cannot get a reminder.
        val past = Match(matchId = "old", startTime = iso(-10))
        assertFalse(MatchReminderScheduler(appContext).scheduleReminder(past, 5))

        // Calls onReceive directly, as the alarm would, with the recorded intent.
        MatchReminderReceiver().onReceive(appContext, fired)
        val nm = shadowOf(appContext.getSystemService(NotificationManager::class.java))
        // single() fails unless exactly one notification was posted; its tap intent must carry m2
        // under nav_match_id, the same extra DeepLinkTest launches with.
        val tap = shadowOf(nm.allNotifications.single().contentIntent).savedIntent
        assertEquals("m2", tap.getStringExtra("nav_match_id"))
    }

    @Test
    fun aTappedAdLinkSetsTheRedirectFlag() {
        // A main-frame GET with a user gesture and no redirect, so the client treats it as a
        // tapped link.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://ads.example/landing")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returning true means the WebView does not load the URL itself.
        assertTrue(AdsterraWebViewClient(appContext).shouldOverrideUrlLoading(WebView(appContext), request))
        // The flag is read back from the private preferences file that the client writes.
        val prefs = appContext.getSharedPreferences("helytv_ad_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("is_ad_redirect_pending", false))
        // The link is handed to an outside ACTION_VIEW activity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(appContext).nextStartedActivity.action)
    }
}
