package com.example

import com.example.core.data.MatchRepository

/**
 * Refreshes matches; the result is ignored.
 */
suspend fun refreshMatches5(matchRepository: MatchRepository) {
    // Return value dropped; exceptions from refreshAll still reach the caller.
    matchRepository.refreshAll()
}
