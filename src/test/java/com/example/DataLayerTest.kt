/*
 * Tests MatchRepository and the API service against TestApi, running suspend calls through
 * awaitOnMain. The repository starts in Loading with no config. A refresh turns it into Success
 * with unique matches in served order, and a later failure gives Error that still carries the last
 * list. Streams come from the API for a match and from the channel itself for a channel.
 */
package com.example

import com.example.core.api.HelyTvApiService
import com.example.core.data.MatchRepository
import com.example.core.data.ResourceState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val api = TestApi()

    @Test
    fun aServedListBecomesSuccessWithoutDuplicatesAndAFailureKeepsTheLastList() {
        val repo = MatchRepository(appContext)
        // The state before any refresh has run.
        assertTrue(repo.matchesState.value is ResourceState.Loading)
        assertNull(repo.appConfig.value)
        awaitOnMain { repo.refreshAll() }
        val ok = repo.matchesState.value as ResourceState.Success
        // Served order is kept, and the duplicate m1 entry appears once.
        assertEquals(listOf("m1", "m2", "c1", "b1"), ok.data.map { it.matchId })
        assertEquals("1.1.4", repo.appConfig.value!!.latestVersion)
        // Makes the matches endpoint fail on the next refresh.
        api.failMatches = true
        awaitOnMain { repo.refreshAll() }
        // cachedData equals the list from the last Success.
        assertEquals(ok.data, (repo.matchesState.value as ResourceState.Error).cachedData)
        // Lookups by id keep working from that kept list, and an unknown id gives null.
        assertEquals("Sevilla", repo.getMatchById("m2")!!.team1Name)
        assertNull(repo.getMatchById("nope"))
    }

    @Test
    fun aMatchGetsItsServedStreamsAndAChannelItsOwn() {
        val repo = MatchRepository(appContext)
        awaitOnMain { repo.refreshAll() }
        val m1 = repo.getMatchById("m1")!!
        awaitOnMain { repo.loadStreamsForMatch(m1) }
        // The match id is sent as the match_id query parameter.
        assertTrue(api.sawRequest("/streams?match_id=m1"))
        assertEquals(listOf("s1", "s2"), repo.getStreamsForMatch(m1).map { it.id })
        // data[1] is the second served channel.
        val channel = (repo.channelsState.value as ResourceState.Success).data[1]
        // A channel turned into a match gets exactly its own converted stream.
        assertEquals(listOf(channel.toStreamServer()), repo.getStreamsForMatch(channel.toMatch()))
    }

    @Test
    fun theApiReadsEachEndpointThroughTheModelAdapters() {
        val service = HelyTvApiService.create()
        // Each call reads one endpoint and checks a single field that the model adapters mapped.
        assertEquals("Arsenal", awaitOnMain { service.getMatches() }[0].team1Name)
        assertEquals("Main HD", awaitOnMain { service.getStreams("m1") }[0].serverName)
        assertEquals("Cricket Live", awaitOnMain { service.getChannels() }[1].channelName)
        assertEquals(false, awaitOnMain { service.getAppConfig() }.isForceUpdate)
        // Chat config arrives as a map from server key to WebSocket URL.
        assertTrue(awaitOnMain { service.getChatConfig() }.getValue("Server_1").startsWith("ws://"))
    }
}
