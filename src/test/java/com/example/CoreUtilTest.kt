/*
 * Unit-tests standalone helpers with the Robolectric application context: stream link resolution,
 * name translation, country detection and its cached lookup, building and sharing stream reports,
 * TV detection, the capture and proxy check, and the favorites store. Several tests change
 * process-wide state, such as the default time zone, proxy system properties, installed packages
 * and shared preferences. Where that state would leak, they restore it in finally blocks.
 */
package com.example

import android.app.UiModeManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.telephony.TelephonyManager
import com.example.core.crypto.StreamUrlResolver
import com.example.core.data.FavoritesRepository
import com.example.core.model.Match
import com.example.core.model.StreamServer
import com.example.core.security.PacketCaptureDetector
import com.example.core.security.ThreatType
import com.example.core.util.CountryDetector
import com.example.core.util.StreamReportUtils
import com.example.core.util.TvUtils
import com.example.core.util.VietnameseSportsTranslator
import java.util.TimeZone
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreUtilTest {
    /**
     * The preferences file where country detection caches its code; tests write or clear it to
     * steer isIndia.
     */
    private val geo = appContext.getSharedPreferences("helytv_geo_prefs", Context.MODE_PRIVATE)

    @Test
    fun streamUrlResolverPassesPlainLinksDecodesBase64AndDecryptsAes() {
        val url = "https://cdn.example/live/index.m3u8"
        // Surrounding spaces are trimmed, and a plain URL is returned unchanged.
        assertEquals(url, StreamUrlResolver.resolve("  $url "))
        // A Base64-encoded URL is decoded back to the plain URL.
        assertEquals(url, StreamUrlResolver.resolve(java.util.Base64.getEncoder().encodeToString(url.toByteArray())))
        // The "aes::" prefix marks an encrypted payload, which resolve() decrypts with its default
        // password.
        val aes = "aes::" + opensslEncrypt(url, "PASSWORD_PLACEHOLDER")
        assertEquals(url, StreamUrlResolver.resolve(aes))
        // A failed decryption returns an empty string, as a null input does below.
        assertEquals("", StreamUrlResolver.resolve(aes, password = ""))
        assertEquals("", StreamUrlResolver.resolve(null))
    }

    @Test
    fun translatorMapsTournamentsTeamsAndServers() {
        // Tournament names are mapped to English without the year, and a blank name falls back to
        // "Football League".
        assertEquals("English Premier League", VietnameseSportsTranslator.translateTournament("Giải Bóng đá Ngoại hạng Anh 2024"))
        assertEquals("Kings Cup", VietnameseSportsTranslator.translateTournament("Giải bóng rổ nam Kings Cup"))
        assertEquals("Football League", VietnameseSportsTranslator.translateTournament(" "))
        // A "CLB" prefix is removed, and "Nữ" before or after the name becomes a trailing "Women".
        assertEquals("Hải Phòng", VietnameseSportsTranslator.translateTeamName("CLB Hải Phòng"))
        assertEquals("Thái Sơn Women", VietnameseSportsTranslator.translateTeamName("Thái Sơn Nữ"))
        assertEquals("Thái Sơn Women", VietnameseSportsTranslator.translateTeamName("Nữ Thái Sơn"))
        // Servers are numbered from index plus one; a "BLV" prefix is dropped and the rest goes in
        // parentheses, while a blank name gives only the number.
        assertEquals("Server 1 (Quang Huy)", VietnameseSportsTranslator.translateServerName("BLV Quang Huy", 0))
        assertEquals("Server 3", VietnameseSportsTranslator.translateServerName("", 2))
    }

    @Test
    fun isIndiaReadsTheCachedCodeThenSimOrNetworkThenTheTimeZone() {
        // A cached code decides first: "us" gives false even before SIM or network are read.
        geo.edit().putString("detected_country_code", "us").commit()
        assertFalse(CountryDetector.isIndia(appContext))
        geo.edit().clear().commit()
        // With the cache cleared, a network country of "in" counts as India.
        shadowOf(appContext.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("in")
        assertTrue(CountryDetector.isIndia(appContext))
        // With the network set to "fr", only the Asia/Kolkata default zone can make the answer
        // true.
        shadowOf(appContext.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("fr")
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
            assertTrue(CountryDetector.isIndia(appContext))
        } finally {
            // Restores the JVM-wide zone so later tests are unaffected.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun refreshCountryFailsOverToThePlainHttpLookupAndCachesItForSixHours() {
        val lookup = MockWebServer()
        lookup.dispatcher = object : Dispatcher() {
            // Acts as the proxy: HTTPS tunnels (CONNECT) are refused with 403, while plain
            // requests get a country body.
            override fun dispatch(request: RecordedRequest) =
                if (request.method == "CONNECT") MockResponse().setResponseCode(403)
                else MockResponse().setBody("""{"countryCode":"in"}""")
        }
        lookup.start()
        try {
            // Both schemes' proxy properties point at the mock server, so every lookup passes
            // through it.
            listOf("http", "https").forEach {
                System.setProperty("$it.proxyHost", "127.0.0.1")
                System.setProperty("$it.proxyPort", lookup.port.toString())
            }
            // The served "in" comes back upper-cased.
            assertEquals("IN", awaitOnMain { CountryDetector.refreshCountry(appContext) })
            assertEquals(2, lookup.requestCount)
            // The two requests are the refused HTTPS tunnel, then a plain-HTTP request to the
            // ip-api.com JSON lookup.
            assertTrue(lookup.takeRequest().method == "CONNECT" && lookup.takeRequest().requestLine.contains("ip-api.com/json/"))
            assertEquals("IN", awaitOnMain { CountryDetector.refreshCountry(appContext) })
            // The second refresh answers from the cache, so no new request reaches the server.
            assertEquals(2, lookup.requestCount)
            // isIndia reads the code that the refresh cached.
            assertTrue(CountryDetector.isIndia(appContext))
        } finally {
            listOf("http", "https").forEach { System.clearProperty("$it.proxyHost"); System.clearProperty("$it.proxyPort") }
            lookup.shutdown()
        }
    }

    @Test
    fun reportNamesWhatItIsGivenAndGoesToTelegramOrTheWebShare() {
        val match = Match(matchId = "m1", team1Name = "Arsenal", team2Name = "Chelsea", tournament = "EPL", startTime = "2024-01-01T20:00:00Z")
        // With match, server and player error given, every section appears, the server type is
        // upper-cased, and the version line reads v1.1.4.
        val full = StreamReportUtils.buildReport(appContext, match, StreamServer(id = "s1", serverName = "Main", type = "hls"), "Buffering", "HTTP 404")
        assertTrue(full.contains("Match: Arsenal vs Chelsea") && full.contains("Match ID: m1") && full.contains("Server: Main (Type: HLS)") && full.contains("Player Error: HTTP 404") && full.contains("App Version: v1.1.4"))
        // With null match and server and no error, the report falls back to "General Streaming
        // Issue" and leaves out the server and error lines.
        val bare = StreamReportUtils.buildReport(appContext, null, null, "Buffering")
        assertTrue(bare.contains("General Streaming Issue") && !bare.contains("Server:") && !bare.contains("Player Error"))

        // With no app resolving the share intent yet, the report opens as a web share link and is
        // also copied to the clipboard.
        StreamReportUtils.sendReportToTelegram(appContext, bare)
        val web = shadowOf(appContext).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertTrue(web.data.toString().startsWith("https://t.me/share/url?url=&text="))
        assertEquals(bare, appContext.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        // Registering an activity for the messenger package makes the next call send ACTION_SEND
        // straight to it, with the report as EXTRA_TEXT.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("org.telegram.messenger")
        shadowOf(appContext.packageManager).addResolveInfoForIntent(send, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.telegram.messenger"; name = "Share" }
        })
        StreamReportUtils.sendReportToTelegram(appContext, full)
        val app = shadowOf(appContext).nextStartedActivity
        assertEquals("org.telegram.messenger", app.`package`)
        assertEquals(full, app.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun tvIsTheTelevisionUiModeNotAPhone() {
        phoneFeatures()
        // With the phone features set, the default UI mode is not television.
        assertFalse(TvUtils.isTvDevice(appContext))
        // Only the UI mode type changes here, so it alone flips the result.
        shadowOf(appContext.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertTrue(TvUtils.isTvDevice(appContext))
    }

    @Test
    fun securityCheckFindsAnInstalledSnifferAndASetProxy() {
        // With no capture package and no proxy, the list is empty.
        assertEquals(emptyList<Any>(), PacketCaptureDetector.checkSecurityThreats(appContext))
        // Installing this package makes the check report a capture app.
        shadowOf(appContext.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.guoshi.httpcanary"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.guoshi.httpcanary" }
        })
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "9")
        try {
            val threats = PacketCaptureDetector.checkSecurityThreats(appContext)
            // The capture app is reported first, then the proxy.
            assertEquals(listOf(ThreatType.PACKET_CAPTURE_APP, ThreatType.SYSTEM_PROXY), threats.map { it.threatType })
            // The proxy entry's description includes the host and port.
            assertTrue(threats[1].description.contains("127.0.0.1:9"))
        } finally {
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
        }
    }

    @Test
    fun favoritesToggleAndPersistAndTeamsAreNormalised() {
        val match = Match(matchId = "m7")
        val repo = FavoritesRepository(appContext)
        // Toggling returns the new state, and a fresh repository sees it, so the state is stored,
        // not just held in memory.
        assertTrue(repo.toggleFavorite(match))
        assertTrue(FavoritesRepository(appContext).isFavorite("m7"))
        assertFalse(repo.toggleFavorite(match))
        assertFalse(FavoritesRepository(appContext).isFavorite("m7"))
        // Team names are trimmed and compared ignoring case: " Real " is added, "REAL" is found,
        // and "real" removes it, leaving no favorite teams.
        assertTrue(repo.toggleTeamFavorite(" Real "))
        assertTrue(FavoritesRepository(appContext).isTeamFavorite("REAL"))
        assertFalse(repo.toggleTeamFavorite("real"))
        assertNull(repo.favoriteTeams.value.firstOrNull())
    }
}
