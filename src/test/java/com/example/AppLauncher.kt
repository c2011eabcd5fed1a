package com.example

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: runs the app's own start, MainActivity, under Robolectric against
 * the server that helytv.api.url names (the stand-in from stubs/), as a phone would show it. Saves
 * target/start-*.png and prints the visible text. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    init {
        phoneFeatures()
    }

    @Test
    fun start() {
        rule.waitUntil(30_000) { rule.onAllNodesWithText("VS").fetchSemanticsNodes().isNotEmpty() || rule.onAllNodesWithText("Retry Connection").fetchSemanticsNodes().isNotEmpty() }
        show("start-1")
        // The first start shows the reward ad; close it as a user would once its countdown ends.
        rule.mainClock.advanceTimeBy(6_000)
        rule.onAllNodesWithText("Close Ad").fetchSemanticsNodes().takeIf { it.isNotEmpty() }?.let {
            rule.onAllNodesWithText("Close Ad")[0].performClick()
        }
        System.getProperty("helytv.start.tab")?.takeIf { it.isNotBlank() }?.let { tab ->
            rule.onAllNodesWithText(tab)[0].performClick()
            rule.waitForIdle()
        }
        show("start-2")
        // OPEN names a card's text (a team or a channel) to open on the match page.
        System.getProperty("helytv.start.open")?.takeIf { it.isNotBlank() }?.let { name ->
            rule.onAllNodesWithText(name)[0].performClick()
            rule.waitUntil(30_000) { rule.onAllNodesWithText("Servers").fetchSemanticsNodes().isNotEmpty() }
            Thread.sleep(3_000)
            show("start-3")
        }
    }

    private fun show(name: String) {
        rule.waitForIdle()
        println("==== $name: visible text ====")
        println(visibleText(rule).joinToString("\n"))
        val file = screenshot(rule, File("target/$name.png"))
        println("==== screenshot: ${file.absolutePath}")
    }
}
