/*
 * Starts a match refresh, passing false where background polling passes true.
 */
package com.example

import com.example.core.data.MatchRepository

suspend fun refreshMatchesOnObserve(matchRepository: MatchRepository) {
    matchRepository.refreshAll(false)
}
