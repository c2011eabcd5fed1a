/*
 * Starts MainActivity on a phone-sized screen against the in-process TestApi and checks the match
 * page from start to end: opening a card, the player's stream requests and error text, server
 * switching, encrypted aes:: links, iframe servers in a WebView, the proxy block and the report
 * link. The init block writes the phone and returning-user settings before the activity rule
 * launches the app, and every test begins by dismissing the reward ad in startApp. Playback is
 * checked mainly through the paths the mock server records, because the player's output is not
 * inspected directly.
 */
package com.example

import android.content.Intent
import android.provider.Settings
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.net.URLDecoder
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** OpenSSL "Salted__" AES-256-CBC with an MD5 EVP_BytesToKey key, as the aes:: links carry. */
fun opensslEncrypt(plain: String, password: String, salt: ByteArray = "12345678".toByteArray()): String {
    // Each round hashes the previous digest, the password and the salt with MD5. Three 16-byte
    // rounds give 48 bytes: bytes 0 to 31 become the AES key and bytes 32 to 47 the IV. The output
    // is "Salted__", then the 8 salt bytes, then the ciphertext, all in Base64.
    var derived = ByteArray(0)
    var block = ByteArray(0)
    while (derived.size < 48) {
        val md5 = MessageDigest.getInstance("MD5")
        md5.update(block); md5.update(password.toByteArray()); md5.update(salt)
        block = md5.digest(); derived += block
    }
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(derived.copyOfRange(0, 32), "AES"), IvParameterSpec(derived.copyOfRange(32, 48)))
    return java.util.Base64.getEncoder().encodeToString("Salted__".toByteArray() + salt + cipher.doFinal(plain.toByteArray()))
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MatchPageTest {
    private val api = TestApi()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    init {
        phoneFeatures()
        returningUser()
    }

    /**
     * Runs after every test, including failed ones, so the proxy property cannot carry over into
     * later tests in the same JVM.
     */
    @After
    fun clearProxy() {
        System.clearProperty("http.proxyHost")
    }

    private fun open(matchId: String) {
        rule.startApp()
        // Cards are tagged "match_card_" followed by the match id, and the match page is ready
        // once its "match_detail" tag exists.
        rule.onNodeWithTag("match_card_$matchId").performClick()
        rule.waitForTag("match_detail")
    }

    @Test
    fun aMatchOpensOnItsFirstServerAnd404ShowsItsTextAndSwitchServerMovesOn() {
        open("m1")
        // m1 has two servers in TestApi, and both names must be listed on the page.
        assertTrue(rule.hasText("Main HD") && rule.hasText("Backup"))
        // The first server's playlist being requested shows that the match opened on it.
        rule.waitUntil(20_000) { api.sawRequest("/live/m1.m3u8") }
        // The player retries a failed load after delays on the device clock, which only moves when told.
        rule.waitUntil(30_000) {
            // Each pass moves the device clock by 500 ms so that a pending retry can run, until
            // the 404 message is shown.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500))
            rule.hasText("Stream Offline (HTTP 404)")
        }
        // The unmerged tree is searched because the label sits inside a clickable node whose
        // semantics are merged.
        rule.onNodeWithText("Switch Server", useUnmergedTree = true).performClick()
        // The request for the second server's playlist confirms the switch went to the next server
        // in the list.
        rule.waitUntil(20_000) { api.sawRequest("/live/m1b.m3u8") }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // Going back returns to the home list, recognized by its heading that starts with "Recent
        // (".
        rule.waitForText("Recent (", substring = true)
    }

    @Test
    fun anAesLinkReachesThePlayerDecrypted() {
        // m1's only server becomes an aes:: link whose payload is the encrypted playlist URL, so a
        // request for that plain path can happen only after the app has decrypted it.
        api.streams = """[{"id":"s9","url":"aes::${opensslEncrypt(api.url("/live/secret.m3u8"), "PASSWORD_PLACEHOLDER")}","type":"hls","Server_Name":"Locked","Match_ID":"m1"}]"""
        open("m1")
        rule.waitUntil(20_000) { api.sawRequest("/live/secret.m3u8") }
    }

    @Test
    fun anIframeServerGoesToTheWebView() {
        open("m2")
        rule.waitForTag("web_player")
        // A depth-first search finds the first WebView under the decor view, and Robolectric's
        // shadow records the base URL of the last loadDataWithBaseURL call, which must be m2's
        // iframe address.
        val webView = findView(rule.activity.window.decorView) { it is WebView } as WebView
        assertEquals(api.url("/web/m2.html"), shadowOf(webView).lastLoadDataWithBaseURL.baseUrl)
    }

    @Test
    fun aSetProxyBlocksThePlayerUntilCheckAgainFindsItGone() {
        rule.startApp()
        // The property is set after the app has started, so it is already in place when the match
        // page opens.
        System.setProperty("http.proxyHost", "127.0.0.1")
        rule.onNodeWithTag("match_card_m1").performClick()
        rule.waitForText("Active MITM Proxy Detected")
        assertTrue(!rule.hasTag("video_player"))
        // Below the portrait player's box, the second button is reached by scrolling the overlay.
        rule.onNodeWithText("Open Network & VPN Settings", useUnmergedTree = true).performScrollTo().performClick()
        // Every intent Robolectric recorded is drained until nextStartedActivity returns null, and
        // one of them must open the wireless settings.
        assertTrue(generateSequence { shadowOf(appContext).nextStartedActivity }.any { it.action == Settings.ACTION_WIRELESS_SETTINGS })
        // Clearing the property before the recheck lets the check find no proxy and show the
        // player.
        System.clearProperty("http.proxyHost")
        rule.onNodeWithText("Check Again & Resume", useUnmergedTree = true).performClick()
        rule.waitForTag("video_player")
    }

    @Test
    fun theReportNamesTheMatchAndServer() {
        open("m1")
        rule.onNodeWithText("Report Stream on Telegram (@sampletv)", useUnmergedTree = true).performScrollTo().performClick()
        // The first recorded ACTION_VIEW intent is taken as the report link.
        val share = generateSequence { shadowOf(appContext).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        // The message is read from the URL-encoded text= parameter and decoded; the decoded text
        // is also the assertion message, so a failure prints it.
        val text = URLDecoder.decode(share.data.toString().substringAfter("text="), "UTF-8")
        assertTrue(text, text.contains("Match: Arsenal vs Chelsea") && text.contains("Server: Main HD (Type: HLS)"))
    }
}
