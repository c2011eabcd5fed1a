package com.example

import com.example.core.data.MatchRepository

/**
 * Refreshes matches; the result is ignored.
 */
suspend fun refreshMatches13(matchRepository: MatchRepository) {
    // Return value dropped; exceptions from refreshAll still reach the caller.
    matchRepository.refreshAll()
}
