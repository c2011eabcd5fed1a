package com.example

import com.example.core.data.MatchRepository

/**
 * Refreshes matches by triggering repository refresh
 */
suspend fun refreshMatches7(matchRepository: MatchRepository) {
    // Return value dropped; exceptions from refreshAll still reach the caller.
    matchRepository.refreshAll()
}
