/*
 * Exercises MainActivity's channels tab under Robolectric: narrowing the list by search, clearing
 * it with two different controls, and opening a channel. Setup runs in the constructor so it is in
 * place before the activity rule launches. Each step waits on visible text because the list
 * updates asynchronously. The second test also uses TestApi to confirm that the player requested
 * the channel's own playlist.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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
class ChannelsTest {
    /**
     * Built before the rule so the channel data is served from the first launch.
     */
    private val api = TestApi()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    init {
        phoneFeatures()
        returningUser()
    }

    @Test
    fun searchNarrowsClearsAndOffersClearSearchWhenNothingMatches() {
        rule.startApp()
        rule.onNodeWithTag("nav_item_channels").performClick()
        rule.waitForText("Sports One HD")
        assertTrue(rule.hasText("Cricket Live"))
        // "dash" keeps Cricket Live and removes Sports One HD, so the list narrows rather than
        // empties.
        rule.onNodeWithTag("channel_search").performTextInput("dash")
        rule.waitUntil { !rule.hasText("Sports One HD") }
        assertTrue(rule.hasText("Cricket Live"))
        // The field's icon, described as "Clear search", empties the query and restores the full
        // list.
        rule.onNodeWithContentDescription("Clear search").performClick()
        rule.waitForText("Sports One HD")
        // performTextReplacement replaces the whole field, giving a query with no match, so the
        // empty state and its "Clear Search" button appear.
        rule.onNodeWithTag("channel_search").performTextReplacement("zzz")
        rule.onNodeWithText("Clear Search").performClick()
        rule.waitForText("Sports One HD")
        assertTrue(rule.hasText("Cricket Live"))
    }

    @Test
    fun aTappedChannelOpensTheMatchPageOnItsOwnStream() {
        rule.startApp()
        rule.onNodeWithTag("nav_item_channels").performClick()
        // Channel 101 is the one whose playlist path is /ch/101.m3u8, which is checked below.
        rule.onNodeWithTag("channel_card_101").performClick()
        rule.waitForTag("match_detail")
        // The stream label shows the channel name followed by its type in parentheses.
        assertTrue(rule.hasText("Sports One HD (HLS)"))
        // A channel brings its own stream, so the no-servers notice must not appear.
        assertFalse(rule.hasText("No dedicated servers", substring = true))
        // Allows up to 20 s for the player to fetch the channel's playlist from TestApi.
        rule.waitUntil(20_000) { api.sawRequest("/ch/101.m3u8") }
    }
}
