package com.example

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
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
    fun aStartWithNavMatchIdOpensThatMatch() {
        phoneFeatures()
        returningUser()
        val intent = Intent(appContext, MainActivity::class.java).putExtra("nav_match_id", "m2")
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitForTag("match_detail")
            assertTrue(rule.hasText("Sevilla") && rule.hasText("Web"))
        }
    }
}
