/*
 * Keeps two favourite sets in SharedPreferences, match ids and lowercased team names, and exposes
 * each as a StateFlow. Both flows are seeded from prefs once, at construction. Each toggle copies
 * the current set, flips membership, saves it with apply() and then publishes the new set.
 * Membership checks read the in-memory flow value, not prefs.
 */
package com.example.core.data

import android.content.Context
import android.content.SharedPreferences
import com.example.core.model.Match
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Хранилище избранных матчей и команд.
 * Использует SharedPreferences.
 */
class FavoritesRepository(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("helytv_favorites", Context.MODE_PRIVATE)

    /**
     * Property initializers run in declaration order, so prefs must stay above this line because
     * loadFavorites reads it here.
     */
    private val _favoriteIds = MutableStateFlow(loadFavorites())
    val favoriteIds: StateFlow<Set<String>> = _favoriteIds.asStateFlow()

    private val _favoriteTeams = MutableStateFlow(loadFavoriteTeams())
    val favoriteTeams: StateFlow<Set<String>> = _favoriteTeams.asStateFlow()

    private fun loadFavorites(): Set<String> =
        prefs.getStringSet(KEY_FAV_MATCHES, emptySet())?.toSet() ?: emptySet()

    private fun loadFavoriteTeams(): Set<String> =
        prefs.getStringSet(KEY_FAV_TEAMS, emptySet())?.toSet() ?: emptySet()

    fun isFavorite(matchId: String): Boolean = matchId in _favoriteIds.value

    /**
     * Trimming and lowercasing means " Arsenal" and "arsenal" hit the same stored entry.
     */
    fun isTeamFavorite(teamName: String): Boolean = teamName.trim().lowercase() in _favoriteTeams.value

    fun toggleFavorite(match: Match): Boolean {
        // Working on a copy and then assigning a new set lets the StateFlow see a changed value
        // and emit it.
        val current = _favoriteIds.value.toMutableSet()
        val stableId = match.stableId
        val isFav = if (stableId in current) {
            current.remove(stableId)
            false
        } else {
            current.add(stableId)
            true
        }
        prefs.edit().putStringSet(KEY_FAV_MATCHES, current).apply()
        _favoriteIds.value = current
        return isFav
    }

    fun toggleTeamFavorite(teamName: String): Boolean {
        val query = teamName.trim().lowercase()
        val current = _favoriteTeams.value.toMutableSet()
        val isFav = if (query in current) {
            current.remove(query)
            false
        } else {
            current.add(query)
            true
        }
        // The result is true when the team has just been added and false when it has been removed.
        prefs.edit().putStringSet(KEY_FAV_TEAMS, current).apply()
        _favoriteTeams.value = current
        return isFav
    }

    companion object {
        private const val KEY_FAV_MATCHES = "key_fav_matches"
        private const val KEY_FAV_TEAMS = "key_fav_teams"
    }
}
