/*
 * Refreshes all matches in an endless loop, waiting 12 s while a match is selected and 20 s
 * otherwise, until its coroutine is cancelled.
 */
package com.example

import androidx.compose.runtime.MutableState
import com.example.core.data.MatchRepository
import com.example.core.model.Match
import kotlinx.coroutines.delay

suspend fun pollMatches(
    matchRepository: MatchRepository,
    selectedMatch: MutableState<Match?>
) {
    while (true) {
        // The interval is read before each wait, so a change in selection applies on the next
        // cycle.
        val interval = if (selectedMatch.value != null) 12000L else 20000L
        delay(interval)
        try {
            matchRepository.refreshAll(true)
        } catch (e: Exception) {
            // Ignore background poll errors
        }
    }
}
