/*
 * Starts MainActivity against TestApi to check the settings screen and the update flow: the
 * reminder lead-time choice, clearing reminders, the "up to date" message, reopening a dismissed
 * update dialog, downloading and installing the update, and a failed download. The init block
 * writes the phone and returning-user settings and adds an /update.apk route that serves fixed
 * bytes. Each test then changes api.config or the routes so that the app's next config or download
 * request gets the answer it needs.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertArrayEquals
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SettingsAndUpdateTest {
    private val api = TestApi()
    /**
     * These bytes are served for /update.apk and later compared with the downloaded file's
     * contents.
     */
    private val apk = "stand-in package bytes".toByteArray()
    private val newer = """{"latest_version":"1.2.0","force_update":false,"update_url":"${api.url("/update.apk")}"}"""

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    init {
        phoneFeatures()
        returningUser()
        // The route is added before the activity rule launches the app; the download-failure test
        // clears it to get a 404.
        api.routes["/update.apk"] = { MockResponse().setBody(okio.Buffer().write(apk)) }
    }

    @Test
    fun leadTimeChoiceIsWhatACardsDialogPreselectsAndClearAllEmptiesTheReminders() {
        rule.startApp()
        rule.onNodeWithTag("nav_item_settings").performClick()
        // The 5-minute option chosen here must be the one preselected in a card's reminder dialog.
        rule.onNodeWithText("5 minutes before match").performClick()
        rule.onNodeWithTag("nav_item_home").performClick()
        // m2 starts three hours from now, so its card offers a reminder.
        rule.onNodeWithTag("reminder_m2").performClick()
        val radios = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)).fetchSemanticsNodes()
        // The dialog has three radio buttons, and only the first is selected.
        assertEquals(listOf(true, false, false), radios.map { it.config[SemanticsProperties.Selected] })
        rule.onNodeWithText("Set Reminder").performClick()

        rule.onNodeWithTag("nav_item_settings").performClick()
        // Setting one reminder makes the count 1, and "Clear all reminders" brings it back to 0.
        rule.waitForText("Scheduled reminders: 1")
        rule.onNodeWithText("Clear all reminders").performClick()
        rule.waitForText("Scheduled reminders: 0")
    }

    @Test
    fun checkForUpdatesSaysUpToDateOrReopensADismissedUpdateAndUpdateNowDownloadsAndInstalls() {
        rule.startApp()
        // Robolectric's package manager is told the app may install packages before the update is
        // started.
        shadowOf(appContext.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithTag("nav_item_settings").performClick()
        rule.onNodeWithText("Check for updates").performClick()
        // The server's config still reports 1.1.4 at this point, so the manual check reports that
        // the app is up to date.
        rule.waitForText("HelyTV is up to date.")
        assertFalse(rule.hasText("Update Available"))
        // From here the config offers 1.2.0, and the update dialog is expected after the next
        // click, once the app has read that config.
        api.config = newer
        rule.onNodeWithText("5 minutes before match").performClick()
        rule.waitForText("Update Available")
        rule.onNodeWithText("Later").performClick()
        rule.waitUntil { !rule.hasText("Update Available") }
        // After "Later" has dismissed it, a manual check must open the dialog again.
        rule.onNodeWithText("Check for updates").performClick()
        rule.waitForText("Update Available")
        rule.onNodeWithText("Update now").performClick()
        rule.waitForText("Download complete")
        // The file is saved under updates/ with the version in its name and must match the served
        // bytes exactly.
        assertArrayEquals(apk, File(appContext.filesDir, "updates/HelyTV-1.2.0.apk").readBytes())
        var install: Intent? = null
        // The install intent starts after the download finishes, so the recorded intents are
        // polled until an ACTION_VIEW appears; any other intents drained in a pass are discarded.
        rule.waitUntil(10_000) {
            install = generateSequence { shadowOf(appContext).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            install != null
        }
        // The type shows the intent opens the file as an Android package.
        assertEquals("application/vnd.android.package-archive", install!!.type)
    }

    @Test
    fun aFailedDownloadShowsTheErrorAndKeepsTheDialog() {
        // Without the /update.apk route, the dispatcher answers 404, which the dialog shows as
        // "HTTP 404".
        api.routes.clear()
        // The newer config is set before the app starts, so the update dialog opens without a
        // manual check.
        api.config = newer
        rule.startApp()
        rule.waitForText("Update Available")
        rule.onNodeWithText("Update now").performClick()
        rule.waitForText("Download failed: HTTP 404")
        assertTrue(rule.hasText("Retry") && rule.hasText("Later"))
    }
}
