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
    }

    private fun show(name: String) {
        rule.waitForIdle()
        println("==== $name: visible text ====")
        println(visibleText(rule).joinToString("\n"))
        val file = screenshot(rule, File("target/$name.png"))
        println("==== screenshot: ${file.absolutePath}")
    }
}

/** Robolectric's default device has no touchscreen or telephony, which TvUtils reads as a TV. */
fun phoneFeatures() {
    val pm = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager)
    pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
    pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
}

fun visibleText(rule: AndroidComposeTestRule<*, *>): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        node.children.forEach(::walk)
    }
    rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::walk)
    return out
}

fun screenshot(rule: AndroidComposeTestRule<*, *>, file: File): File {
    val decor = rule.activity.window.decorView
    val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    rule.runOnUiThread { decor.draw(Canvas(bmp)) }
    file.parentFile?.mkdirs()
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
