package com.example

import androidx.compose.runtime.MutableState
import com.example.core.data.MatchRepository
import com.example.core.model.Match

/**
 * Loads the initial match into the selected match state
 * if an id is given and no match is selected yet.
 */
fun loadInitialMatch(
    initialMatchId: String?,
    matchRepository: MatchRepository,
    selectedMatch: MutableState<Match?>
) {
    // Skips when a match is already selected, so an existing selection is never overwritten.
    if (initialMatchId != null && selectedMatch.value == null) {
        val match = matchRepository.getMatchById(initialMatchId)
        // An unknown id leaves the selection null.
        if (match != null) {
            selectedMatch.value = match
        }
    }
}
