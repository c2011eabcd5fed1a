/*
 * Plain JVM tests of the model rules, run without Robolectric. They cover how Match derives its
 * status and sort order, parses times in several forms, builds ids and slugs and recognizes
 * sports, and how it formats times. They also cover AppConfig's force-update and version
 * comparisons and the Moshi adapters' round trips, defaults and null handling. Most start times
 * come from iso, so whether a match counts as live, upcoming or completed is judged against the
 * clock at run time.
 */
package com.example

import com.example.core.model.AppConfig
import com.example.core.model.Channel
import com.example.core.model.Match
import com.example.core.model.StreamServer
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelRulesTest {
    /**
     * No adapter factory is added, so adapter() relies on adapters each model class provides for
     * itself.
     */
    private val moshi = Moshi.Builder().build()

    @Test
    fun statusComesFromTextCodesThenTheSchedule() {
        // A text code wins over the schedule: " LIVE " is trimmed and means live even for a start
        // 10 hours ahead, and "3" means completed.
        assertTrue(Match(statusCheck = " LIVE ", startTime = iso(600)).isLive)
        assertTrue(Match(statusCheck = "3", startTime = iso(-10)).isCompleted)
        // Code "1" with an end time in the past still counts as completed.
        assertTrue(Match(statusCheck = "1", startTime = iso(-600), endTime = iso(-500)).isCompleted)
        // Without a code the schedule decides: a start 10 minutes ago is live, one 400 minutes ago
        // is completed, and one 60 minutes ahead is upcoming.
        assertTrue(Match(startTime = iso(-10)).isLive)
        assertTrue(Match(startTime = iso(-400)).isCompleted)
        assertTrue(Match(startTime = iso(60)).isUpcoming)
        // liveSent = "yes" makes a match that starts in 10 minutes count as live.
        assertTrue(Match(liveSent = "yes", startTime = iso(10)).isLive)
        // The comparator puts live matches first, then upcoming ones, then completed ones, which
        // gives now, soon, done.
        val sorted = listOf(Match(matchId = "done", startTime = iso(-400)), Match(matchId = "soon", startTime = iso(60)), Match(matchId = "now", startTime = iso(-5)))
            .sortedWith(Match::compareStatusAndStartTime)
        assertEquals(listOf("now", "soon", "done"), sorted.map { it.matchId })
    }

    @Test
    fun parseTimeToEpochReadsEachForm() {
        // Off UTC, so that a value read in the wrong zone shows.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        // 1 700 000 000 000 ms is 2023-11-14 22:13:20 UTC, which is 03:43:20 the next day in the
        // +05:30 zone, so the Z and offset forms must give the same instant.
        val utc = 1_700_000_000_000L
        assertEquals(utc, Match.parseTimeToEpoch("2023-11-14T22:13:20Z"))
        assertEquals(utc, Match.parseTimeToEpoch("2023-11-15T03:43:20+05:30"))
        // A space instead of T still parses when the zone is given.
        assertEquals(utc, Match.parseTimeToEpoch("2023-11-14 22:13:20Z"))
        // Forms without a zone are read as local time in the Kolkata default set above.
        val local = LocalDateTime.of(2023, 11, 14, 22, 13, 20).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(local, Match.parseTimeToEpoch("2023-11-14T22:13:20"))
        assertEquals(local, Match.parseTimeToEpoch("2023/11/14 22:13:20"))
        // Ten digits are read as seconds and thirteen as milliseconds, so both reach the same
        // instant.
        assertEquals(utc, Match.parseTimeToEpoch("1700000000"))
        assertEquals(utc, Match.parseTimeToEpoch("1700000000000"))
        // Text that cannot be parsed, or null, gives 0.
        assertEquals(0L, Match.parseTimeToEpoch("soon"))
        assertEquals(0L, Match.parseTimeToEpoch(null))
        // Restores the JVM's own default zone; this line is reached only when every assertion
        // above has passed.
        TimeZone.setDefault(null)
    }

    @Test
    fun idsSlugsAndSportsFollowTheirRules() {
        // stableId is the matchId when present; otherwise it is the hash code of
        // team1_team2_startTime.
        assertEquals("x9", Match(matchId = "x9").stableId)
        assertEquals("A_B_t".hashCode().toString(), Match(team1Name = "A", team2Name = "B", startTime = "t").stableId)
        // An id such as "gv_55" becomes "gv-match-55", and an id already in that form is kept
        // whatever the category.
        assertEquals("gv-match-55", Match(matchId = "gv_55").chatSlug)
        assertEquals("gv-match-55", Match(matchId = "gv-match-55", category = "Cricket").chatSlug)
        // Other ids produce a slug from the teams: accents are stripped and spaces become hyphens,
        // and the second team's default name gives "team-2".
        assertEquals("sao-paulo-fc-vs-team-2", Match(matchId = "7", team1Name = "São Paulo FC", category = "Cricket").chatSlug)
        // With both team names empty, the slug falls back to the tournament.
        assertEquals("copa-america", Match(team1Name = "", team2Name = "", tournament = "Copa América").chatSlug)
        // Letters with no Latin form leave nothing, so the slug is empty.
        assertEquals("", Match.slugify("東京"))
        assertTrue(Match(tournament = "WNBA Finals").isBasketball())
        assertFalse(Match(tournament = "Premier League").isBasketball())
        // "NPL 2025" is an NPL match, but "UNPLAYED" is not, even though it contains those
        // letters.
        assertTrue(Match(tournament = "NPL 2025").isNplMatch())
        assertFalse(Match(tournament = "UNPLAYED").isNplMatch())
    }

    @Test
    fun formattedTimesNameTheDay() {
        // A start 24 × 60 minutes ahead is labelled with "Tomorrow, ".
        assertTrue(Match(startTime = iso(24 * 60)).formattedStartTime().startsWith("Tomorrow, "))
        assertEquals("TBD", Match(startTime = "").formattedStartTime())
        // Text that cannot be parsed is returned unchanged by the short format, while an empty
        // start gives "TBD".
        assertEquals("later", Match(startTime = "later").formattedShortDateAndTime())
        assertTrue(Match(startTime = "2020-01-05T10:00:00Z").formattedCompletionDate().startsWith("Completed • "))
        // With no start time the completion label has no date.
        assertEquals("Completed", Match().formattedCompletionDate())
    }

    @Test
    fun appConfigForceUpdateAndVersionRules() {
        // Trimmed " TRUE " and the number 1.9 both mean force update, but "yes" does not.
        assertTrue(AppConfig(rawForceUpdate = " TRUE ").isForceUpdate)
        assertTrue(AppConfig(rawForceUpdate = 1.9).isForceUpdate)
        assertFalse(AppConfig(rawForceUpdate = "yes").isForceUpdate)
        // "v1.2" and "1.2.0" are treated as the same version, so the leading v and a trailing zero
        // part are ignored.
        assertFalse(AppConfig(latestVersion = "v1.2").hasVersionMismatch("1.2.0"))
        assertTrue(AppConfig(latestVersion = "1.2").hasVersionMismatch("1.1.4"))
        assertTrue(AppConfig(latestVersion = "1.10").isUpdateAvailable("1.9"))
        assertFalse(AppConfig(latestVersion = "1.1.3").isUpdateAvailable("1.1.4"))
        assertTrue(AppConfig(latestVersion = "1.1.4.1").isUpdateAvailable("1.1.4"))
    }

    @Test
    fun adaptersReadAllKeysAndWriteThemBack() {
        // Every constructor argument is given a distinct non-default value, so the round trip
        // checks each JSON key in both directions.
        val match = Match("m", "T", "A", "a.png", "B", "b.png", "2024-01-01T00:00:00Z", "e", "Football", "r", "l", "x", "live")
        val server = StreamServer("s", "u", "dash", "S1", "m", "k1", "k2")
        val channel = Channel("c", "C", "u", "hls", "l.png", "k1", "k2")
        val config = AppConfig("2.0", true, "https://x/app.apk")
        assertEquals(match, moshi.adapter(Match::class.java).run { fromJson(toJson(match)) })
        assertEquals(server, moshi.adapter(StreamServer::class.java).run { fromJson(toJson(server)) })
        assertEquals(channel, moshi.adapter(Channel::class.java).run { fromJson(toJson(channel)) })
        assertEquals(config, moshi.adapter(AppConfig::class.java).run { fromJson(toJson(config)) })
    }

    @Test
    fun adaptersTakeDefaultsSkipUnknownKeysAndRefuseNullRequiredFields() {
        // An unknown key holding nested JSON is skipped, and an explicit null End_Time gives the
        // same Match as the default.
        val m = moshi.adapter(Match::class.java).fromJson("""{"Match_ID":"m","extra":{"a":[1]},"End_Time":null}""")!!
        assertEquals(Match(matchId = "m"), m)
        assertEquals(StreamServer(), moshi.adapter(StreamServer::class.java).fromJson("{}"))
        // Missing keys take their defaults: a Channel's type becomes "mpd" and AppConfig's latest
        // version becomes "1.0.0".
        assertEquals("mpd", moshi.adapter(Channel::class.java).fromJson("""{"id":"1"}""")!!.type)
        // force_update is also accepted as the string "true".
        assertEquals("1.0.0", moshi.adapter(AppConfig::class.java).fromJson("""{"force_update":"true"}""")!!.latestVersion)
        // An explicit null for a non-null field throws instead of falling back to the default.
        assertThrows(JsonDataException::class.java) { moshi.adapter(Match::class.java).fromJson("""{"Tournament":null}""") }
        assertThrows(JsonDataException::class.java) { moshi.adapter(StreamServer::class.java).fromJson("""{"url":null}""") }
        assertThrows(JsonDataException::class.java) { moshi.adapter(Channel::class.java).fromJson("""{"channel_name":null}""") }
        assertThrows(JsonDataException::class.java) { moshi.adapter(AppConfig::class.java).fromJson("""{"latest_version":null}""") }
    }
}
