package com.example.core.data

import android.content.Context
import com.example.core.api.HelyTvApiService
import com.example.core.model.AppConfig
import com.example.core.model.Channel
import com.example.core.model.Match
import com.example.core.model.StreamServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Loads matches, channels, the app config and stream servers from the content API and keeps the
 * last good lists, which an Error state carries as its cachedData.
 */
class MatchRepository(
    context: Context,
    private val api: HelyTvApiService = HelyTvApiService.create()
) {
    private val _matchesState = MutableStateFlow<ResourceState<List<Match>>>(ResourceState.Loading)
    val matchesState: StateFlow<ResourceState<List<Match>>> = _matchesState.asStateFlow()

    private val _channelsState = MutableStateFlow<ResourceState<List<Channel>>>(ResourceState.Loading)
    val channelsState: StateFlow<ResourceState<List<Channel>>> = _channelsState.asStateFlow()

    private val _appConfig = MutableStateFlow<AppConfig?>(null)
    val appConfig: StateFlow<AppConfig?> = _appConfig.asStateFlow()

    private val _streams = MutableStateFlow<List<StreamServer>>(emptyList())
    val streams: StateFlow<List<StreamServer>> = _streams.asStateFlow()

    private var lastMatches: List<Match>? = null
    private var lastChannels: List<Channel>? = null
    private val refreshLock = Mutex()

    /** A call while a refresh runs returns at once, unless force is set: then it waits its turn. */
    suspend fun refreshAll(force: Boolean = false) {
        if (!refreshLock.tryLock()) {
            if (!force) return
            refreshLock.lock()
        }
        try {
            _matchesState.value = load({ api.getMatches().distinctBy { it.stableId } }, "matches") {
                lastMatches = it
            }.orCached(lastMatches)
            _channelsState.value = load({ api.getChannels().distinctBy { it.id } }, "channels") {
                lastChannels = it
            }.orCached(lastChannels)
            runCatching { api.getAppConfig() }.onSuccess { _appConfig.value = it }
        } finally {
            refreshLock.unlock()
        }
    }

    private inline fun <T> load(fetch: () -> T, what: String, onLoaded: (T) -> Unit): Result<T> =
        try {
            Result.success(fetch().also(onLoaded))
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Failed to load $what"))
        }

    private fun <T> Result<T>.orCached(cached: T?): ResourceState<T> = fold(
        onSuccess = { ResourceState.Success(it) },
        onFailure = { ResourceState.Error(it.message ?: "Unknown error", cachedData = cached) }
    )

    /** Fetches the match's servers and puts them in place of the ones held for it. */
    suspend fun loadStreamsForMatch(match: Match) {
        if (channelFor(match) != null) return
        val loaded = runCatching { api.getStreams(match.matchId) }.getOrNull() ?: return
        _streams.value = _streams.value.filter { it.matchId != match.matchId } + loaded
    }

    /** The servers of the match; for a match made by Channel.toMatch(), the channel's own server. */
    fun getStreamsForMatch(match: Match): List<StreamServer> =
        channelFor(match)?.let { listOf(it.toStreamServer()) }
            ?: _streams.value.filter { it.matchId == match.matchId }

    /** Finds a loaded (or cached) match by its stableId or its matchId. */
    fun getMatchById(id: String): Match? =
        lastMatches?.firstOrNull { it.stableId == id || it.matchId == id }

    private fun channelFor(match: Match): Channel? =
        lastChannels?.firstOrNull { it.toMatch().matchId == match.matchId }
}
