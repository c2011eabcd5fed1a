/*
 * Runs the main activity under Robolectric against a test API whose config announces version 1.2.0
 * as a forced update, then checks that the update dialog names that version and offers no Later
 * choice.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class UpdatePromptTest {
    private val api = TestApi().apply {
        // force_update is sent as the JSON string "true", not a boolean.
        config = """{"latest_version":"1.2.0","force_update":"true","update_url":"${url("/update.apk")}"}"""
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    init {
        phoneFeatures()
        returningUser()
    }

    @Test
    fun aNewerForcedVersionOpensAnUpdateDialogThatCannotBeDismissed() {
        rule.waitForText("Update Required")
        rule.waitForText("Latest version: 1.2.0")
        assertFalse(rule.hasText("Later"))
    }
}
