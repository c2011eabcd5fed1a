/*
 * Renders MatchesScreen by itself with four fixed matches, two empty sets and callbacks that do
 * nothing, then checks how search, status tabs and category chips narrow the list. Start times are
 * set relative to now: Arsenal started 20 minutes ago, Sevilla starts in 2 hours, Mumbai started
 * 10 hours ago and Lakers start in 1 hour. Filters stack, so each step depends on the search text,
 * tab and chip left by the steps before it.
 */
package com.example

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import com.example.core.data.ResourceState
import com.example.core.model.Match
import com.example.features.matches.MatchesScreen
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
@Config(qualifiers = "w411dp-h1400dp")
class MatchesScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val matches = listOf(
        Match(matchId = "a", tournament = "Premier League", team1Name = "Arsenal", team2Name = "Chelsea", startTime = iso(-20), category = "Football"),
        Match(matchId = "b", tournament = "La Liga", team1Name = "Sevilla", team2Name = "Valencia", startTime = iso(120), category = "Football"),
        Match(matchId = "c", tournament = "IPL", team1Name = "Mumbai", team2Name = "Delhi", startTime = iso(-600), category = "Cricket"),
        Match(matchId = "d", tournament = "NBA", team1Name = "Lakers", team2Name = "Celtics", startTime = iso(60), category = "Basketball")
    )

    @Test
    fun searchTabsAndChipsFilterTheListAndBasketballStaysUnderItsChip() {
        rule.setContent { MatchesScreen(ResourceState.Success(matches), emptySet(), emptySet(), {}, {}, { _, _ -> }, {}) }
        assertTrue(rule.hasText("Arsenal") && rule.hasText("Mumbai"))
        // Lakers is in the list but hidden at first: the basketball match only appears under its
        // own chip.
        assertFalse(rule.hasText("Lakers"))
        // The lowercase "liga" matches the tournament "La Liga", so the search ignores case and
        // looks at tournament names.
        rule.onNode(hasSetTextAction()).performTextInput("liga")
        rule.waitUntil { !rule.hasText("Arsenal") }
        assertTrue(rule.hasText("Sevilla"))
        // The search is cleared first so that only the Upcoming tab filters the list.
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        rule.onNodeWithText("Upcoming").performClick()
        rule.waitUntil { !rule.hasText("Arsenal") }
        // Under Upcoming, Sevilla (in 120 minutes) stays, while Arsenal (started 20 minutes ago)
        // and Mumbai (600 minutes ago) leave.
        assertTrue(rule.hasText("Sevilla") && !rule.hasText("Mumbai"))
        // With the Upcoming tab still selected, the Basketball chip shows Lakers (in 60 minutes)
        // and hides the football fixture.
        rule.onNodeWithText("Basketball").performClick()
        rule.waitForText("Lakers")
        assertFalse(rule.hasText("Sevilla"))
        rule.onNodeWithText("Cricket").performClick()
        // The only cricket match started in the past, so Cricket combined with Upcoming leaves an
        // empty list and its message.
        rule.waitForText("No matching fixtures found")
        // Index 0 is used because "All" and "Completed" can match more than one node. Choosing All
        // and then Completed brings back the cricket match from 600 minutes ago.
        rule.onAllNodesWithText("All")[0].performClick()
        rule.onAllNodesWithText("Completed")[0].performClick()
        rule.waitForText("Mumbai")
    }
}
