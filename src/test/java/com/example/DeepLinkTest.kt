/*
 * Launches MainActivity with a nav_match_id extra, the same extra a reminder notification's tap
 * intent carries. It uses an empty Compose rule that attaches to the activity started by
 * ActivityScenario. The test checks that the link opens that match and that, after going back, a
 * later background poll brings a newly served match home without reopening the linked match.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class DeepLinkTest {
    private val api = TestApi()

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun aStartWithNavMatchIdOpensThatMatchOnceAndTheBackgroundPollBringsNewMatchesHome() {
        phoneFeatures()
        returningUser()
        val intent = Intent(appContext, MainActivity::class.java).putExtra("nav_match_id", "m2")
        // use() closes the scenario when the block ends.
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitForTag("match_detail")
            // "Web" must appear on the opened match's page as well as Sevilla.
            assertTrue(rule.hasText("Sevilla") && rule.hasText("Web"))
            // Adds match n1 (Lens v Nantes) to the head of the served JSON array before going
            // back, so only a later load can show it.
            api.matches = api.matches.replaceFirst("[", """[{"Match_ID":"n1","Team1_Name":"Lens","Team2_Name":"Nantes","Start_Time":"${iso(60)}","Category":"Football"},""")
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            rule.waitForText("Recent (", substring = true)
            // No tap: the next poll brings the new match, and the link does not reopen its match.
            rule.mainClock.advanceTimeBy(20_000)
            rule.waitForText("Lens")
            rule.waitForIdle()
            // After the poll has settled, the detail page must still be closed.
            assertFalse(rule.hasTag("match_detail"))
        }
    }
}
