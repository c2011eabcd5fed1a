/*
 * Tests the app's top-level helpers directly rather than through the whole UI. The reward-ad and
 * update checks run against SharedPreferences and plain Compose state holders. The refresh,
 * initial-match and poll helpers run against a MatchRepository, and their calls are counted from
 * the paths the TestApi server records. The drawer helpers move a real ModalNavigationDrawer, and
 * the orientation helpers act on a MainActivity built by Robolectric. The request counts in one
 * test add up across its steps, so each expected count depends on every call made before it.
 */
package com.example

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import com.example.core.data.MatchRepository
import com.example.core.model.AppConfig
import com.example.core.model.Match
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * Constructing TestApi installs the server's dispatcher and sets the helytv.api.url property
     * to the server's root, so it happens before any test body builds a repository.
     */
    private val api = TestApi()

    @get:Rule
    val rule = createComposeRule()

    /**
     * Only paths exactly equal to "/matches" are counted, so a request that carries a query string
     * would not raise this number.
     */
    private fun matchRequests() = api.requests.count { it == "/matches" }

    @Test
    fun checkRewardAdConsumesTheRedirectFlagThenKeepsItsCooldownAndSkipsTv() = runTest {
        val prefs = appContext.getSharedPreferences("helytv_ad_prefs", Context.MODE_PRIVATE)
        val stamp = mutableLongStateOf(0L)
        val forced = mutableStateOf(false)
        val dialog = mutableStateOf(false)
        val selected = mutableStateOf<Match?>(null)
        val show = mutableStateOf(false)
        // commit writes synchronously, so the flag is stored before the first check reads it.
        prefs.edit().putBoolean("is_ad_redirect_pending", true).commit()
        checkRewardAd(prefs, false, stamp, forced, dialog, selected, show)
        // Because the read defaults to true, this passes only if the dialog stayed hidden and the
        // flag was stored back as false, not removed.
        assertFalse(show.value || prefs.getBoolean("is_ad_redirect_pending", true))
        checkRewardAd(prefs, true, stamp, forced, dialog, selected, show)
        assertFalse(show.value)
        checkRewardAd(prefs, false, stamp, forced, dialog, selected, show)
        assertTrue(show.value)
        // The in-memory stamp and the stored timestamp must hold the same value, so the helper
        // writes one value to both.
        assertEquals(stamp.longValue, prefs.getLong("last_reward_ad_timestamp", 0))
        show.value = false
        // The timestamp written by the previous call is only moments old, so the cooldown is
        // running and the dialog stays closed.
        checkRewardAd(prefs, false, stamp, forced, dialog, selected, show)
        assertFalse(show.value)
    }

    @Test
    fun checkAppUpdateOpensTheDialogAndMarksAForcedOne() = runTest {
        val forced = mutableStateOf(false)
        val dialog = mutableStateOf(false)
        // Equal versions open nothing, 1.2.0 against 1.1.4 opens a dialog that is not forced, and
        // rawForceUpdate = true then sets the forced flag.
        checkAppUpdate("1.1.4", mutableStateOf(AppConfig(latestVersion = "1.1.4")), forced, dialog)
        assertFalse(dialog.value)
        checkAppUpdate("1.1.4", mutableStateOf(AppConfig(latestVersion = "1.2.0")), forced, dialog)
        assertTrue(dialog.value && !forced.value)
        checkAppUpdate("1.1.4", mutableStateOf(AppConfig(latestVersion = "1.2.0", rawForceUpdate = true)), forced, dialog)
        assertTrue(forced.value)
    }

    @Test
    fun refreshHelpersAndThePollReachTheRepository() {
        val repo = MatchRepository(appContext)
        val selected = mutableStateOf<Match?>(null)
        // awaitOnMain keeps the main looper running until the call finishes, and each of these
        // four helpers adds exactly one "/matches" request.
        awaitOnMain { refreshMatches5(repo) }
        awaitOnMain { refreshMatches7(repo) }
        awaitOnMain { refreshMatches13(repo) }
        awaitOnMain { refreshMatchesOnObserve(repo) }
        assertEquals(4, matchRequests())

        // loadInitialMatch is called with a selection that is still empty, so m2's team is picked;
        // the later wait for exactly 5 requests shows these lookups add no "/matches" request.
        loadInitialMatch("m2", repo, selected)
        assertEquals("Sevilla", selected.value!!.team1Name)
        // A selection is already set, so asking for m1 leaves Sevilla in place instead of
        // replacing it with m1's teams.
        loadInitialMatch("m1", repo, selected)
        assertEquals("Sevilla", selected.value!!.team1Name)
        selected.value = null
        // An id that is not in the list leaves the cleared selection null.
        loadInitialMatch("unknown", repo, selected)
        assertNull(selected.value)

        rule.setContent {
            val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
            val context = LocalContext.current
            // The permission helper is run with false as its first argument and is expected to
            // fetch the matches once, which raises the count from 4 to 5.
            LaunchedEffect(Unit) { requestNotificationPermission(false, context, launcher, repo) }
        }
        rule.waitUntil(10_000) { matchRequests() == 5 }

        // A StandardTestDispatcher runs coroutines only when its scheduler is driven, so the
        // poll's waiting happens in virtual time.
        val scope = TestScope(StandardTestDispatcher())
        scope.launch { pollMatches(repo, selected) }
        // Moving virtual time to 20 001 ms must make the sixth request fall due.
        scope.advanceTimeBy(20_001)
        // runCurrent sits inside the wait because once the network reply arrives, the poll resumes
        // on the test dispatcher, which only runs when it is driven.
        rule.waitUntil(10_000) { scope.runCurrent(); matchRequests() == 6 }
        // Cancelling the scope's job stops the poll coroutine so that it does not outlive the
        // test.
        scope.cancel()
    }

    /**
     * Looks up the Job in the scope's context and cancels it, and does nothing if the context has
     * no Job.
     */
    private fun TestScope.cancel() = (this as CoroutineScope).coroutineContext[kotlinx.coroutines.Job]?.cancel()

    @Test
    fun drawerHelpersOpenAndCloseIt() {
        lateinit var drawer: DrawerState
        lateinit var scope: CoroutineScope
        rule.setContent {
            drawer = rememberDrawerState(DrawerValue.Closed)
            scope = rememberCoroutineScope()
            ModalNavigationDrawer(drawerContent = { Text("menu") }, drawerState = drawer) { Text("body") }
        }
        scope.launch { toggleDrawer(drawer) }
        rule.waitUntil { drawer.isOpen }
        scope.launch { closeDrawer(drawer) }
        rule.waitUntil { drawer.isClosed }
        // The four numbered close helpers each get the same round of open, close and wait.
        listOf<suspend (DrawerState) -> Unit>(::closeDrawer2, ::closeDrawer3, ::closeDrawer4, ::closeDrawer5).forEach { close ->
            scope.launch { toggleDrawer(drawer) }
            rule.waitUntil { drawer.isOpen }
            scope.launch { close(drawer) }
            rule.waitUntil { drawer.isClosed }
        }
    }

    @Test
    fun orientationHelpersLockPhonesToPortraitAndTvToLandscape() {
        phoneFeatures()
        returningUser()
        // setup takes the activity through create, start and resume, so requestedOrientation can
        // be set and read afterwards.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The call with true requests landscape, and the calls with false that follow reach
        // portrait only when no match is selected.
        setOrientationForDevice(true, activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // A selected Match keeps the landscape request in place, while a null selection switches
        // to portrait.
        lockPortraitWithoutMatch(false, activity, mutableStateOf(Match()))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        lockPortraitWithoutMatch(false, activity, mutableStateOf(null))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // Going from true to false ends in portrait, so the false call overrides an earlier
        // landscape request.
        setOrientationForDevice(true, activity)
        setOrientationForDevice(false, activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // A leaked activity would keep drawing frames into later tests of this sandbox.
        controller.pause().stop().destroy()
    }
}
