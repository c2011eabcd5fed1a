/*
 * Shared fixtures for the Robolectric tests. TestApi is a MockWebServer that answers fixed JSON
 * for the app's endpoints, records each request path and serves extra routes by prefix.
 * phoneFeatures and returningUser prepare the device and preferences before an activity starts.
 * Extensions on the Compose test rule look for text and tags, wait for them and get past the
 * splash ad. The remaining helpers search the view tree, list visible text, save screenshots and
 * run suspending calls while pumping the main looper. Test classes create TestApi as a field and
 * call the setup functions in init, before their activity rule launches MainActivity.
 */
package com.example

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.async
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * A getter rather than a stored value, so each access returns the Application of the test that is
 * running.
 */
val appContext: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Robolectric's default device has no touchscreen or telephony, which TvUtils reads as a TV, and
 * its network has no internet capability: make it a phone on a working network.
 */
fun phoneFeatures() {
    val pm = shadowOf(appContext.packageManager)
    pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
    pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
    val cm = appContext.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // The capabilities are attached to whatever network is active, so the app's connectivity check
    // sees internet access.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * Minutes are turned into seconds, so iso(-30) is half an hour ago, written in ISO-8601 UTC with a
 * trailing Z.
 */
fun iso(offsetMinutes: Long): String = Instant.now().plusSeconds(offsetMinutes * 60).toString()

/**
 * The unmerged tree is searched so that text inside merged nodes such as buttons counts; the
 * result is true when at least one node matches.
 */
fun ComposeTestRule.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.hasTag(tag: String) = onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/**
 * Waits up to 20 s by default and fails with a timeout if the text never appears.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { hasText(text, substring) }

fun ComposeTestRule.waitForTag(tag: String, timeoutMs: Long = 20_000) = waitUntil(timeoutMs) { hasTag(tag) }

/**
 * The content API, chat config and media that the app's tests talk to, served in-process; the
 * helytv.api.url property points the app at it. Each field can be changed before the app loads it.
 */
class TestApi {
    val server = MockWebServer()
    /**
     * Copy-on-write because the dispatcher adds paths on server threads while tests read the list.
     */
    val requests = CopyOnWriteArrayList<String>()
    fun url(path: String) = server.url(path).toString()

    /**
     * Start times are fixed when TestApi is built: m1 started 30 minutes ago, m2 starts in 3
     * hours, c1 ran from 8 hours ago to 5 hours ago, and b1 starts in 90 minutes. m1 appears twice
     * with identical fields.
     */
    var matches = """[
      {"Match_ID":"m1","Tournament":"Premier League","Team1_Name":"Arsenal","Team2_Name":"Chelsea","Start_Time":"${iso(-30)}","Category":"Football"},
      {"Match_ID":"m1","Tournament":"Premier League","Team1_Name":"Arsenal","Team2_Name":"Chelsea","Start_Time":"${iso(-30)}","Category":"Football"},
      {"Match_ID":"m2","Tournament":"La Liga","Team1_Name":"Sevilla","Team2_Name":"Valencia","Start_Time":"${iso(180)}","Category":"Football"},
      {"Match_ID":"c1","Tournament":"IPL","Team1_Name":"Mumbai Indians","Team2_Name":"Chennai Kings","Start_Time":"${iso(-480)}","End_Time":"${iso(-300)}","Category":"Cricket"},
      {"Match_ID":"b1","Tournament":"NBA","Team1_Name":"Lakers","Team2_Name":"Celtics","Start_Time":"${iso(90)}","Category":"Basketball"}
    ]"""
    var streams = """[
      {"id":"s1","url":"${url("/live/m1.m3u8")}","type":"hls","Server_Name":"Main HD","Match_ID":"m1"},
      {"id":"s2","url":"${url("/live/m1b.m3u8")}","type":"hls","Server_Name":"Backup","Match_ID":"m1"},
      {"id":"s3","url":"${url("/web/m2.html")}","type":"iframe","Server_Name":"Web","Match_ID":"m2"}
    ]"""
    var channels = """[
      {"id":"101","channel_name":"Sports One HD","url":"${url("/ch/101.m3u8")}","type":"hls"},
      {"id":"102","channel_name":"Cricket Live","url":"${url("/ch/102.mpd")}","type":"mpd"}
    ]"""
    var config = """{"latest_version":"1.1.4","force_update":false,"update_url":"${url("/update.apk")}"}"""
    /**
     * Replacing "http" with "ws" turns the chat URL into a WebSocket address on the same server.
     */
    var chatConfig = """{"Server_1":"${url("/chat").replace("http", "ws")}"}"""
    /**
     * When set, /matches answers 500 instead of the list.
     */
    var failMatches = false
    /** Extra routes by path prefix, for media, chat sockets and GIF search. */
    val routes = LinkedHashMap<String, (RecordedRequest) -> MockResponse>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Each path is recorded with its query string, while the lookup below matches only
                // the part before '?'.
                val path = request.path ?: ""
                requests += path
                val json = when (path.substringBefore('?')) {
                    "/matches" -> if (failMatches) return MockResponse().setResponseCode(500) else matches
                    "/streams" -> streams
                    "/channels" -> channels
                    "/config" -> config
                    "/chat-config" -> chatConfig
                    else -> null
                }
                // Fixed JSON endpoints are checked first, then the extra routes in insertion
                // order, where the first matching prefix wins; anything else gets a 404.
                if (json != null) return MockResponse().setBody(json).setHeader("Content-Type", "application/json")
                routes.entries.firstOrNull { path.startsWith(it.key) }?.let { return it.value(request) }
                return MockResponse().setResponseCode(404)
            }
        }
        // The property is set to the server's root URL, which ends in a slash.
        System.setProperty("helytv.api.url", url("/"))
    }

    fun sawRequest(prefix: String) = requests.any { it.startsWith(prefix) }
}

/** Starts the app as a returning user: the reward ad's cooldown is running and the chat nickname is set. */
fun returningUser() {
    // A timestamp of now means the reward-ad cooldown is already running when the app starts.
    appContext.getSharedPreferences("helytv_ad_prefs", Context.MODE_PRIVATE).edit()
        .putLong("last_reward_ad_timestamp", System.currentTimeMillis()).commit()
    appContext.getSharedPreferences("helytv_user_settings", Context.MODE_PRIVATE).edit()
        .putBoolean("helytv_nickname_customized", true).putString("helytv_username", "Tester").commit()
}

/** Waits for Home's cards and closes the reward ad that follows the splash. */
fun ComposeTestRule.startApp() {
    // "VS" appears on match cards, so the home list has loaded; the first "Close Ad" node is then
    // clicked, and the wait lasts until none are left.
    waitForText("VS")
    waitForText("Close Ad")
    onAllNodesWithText("Close Ad")[0].performClick()
    waitUntil { !hasText("Close Ad") }
}

/**
 * A depth-first search that checks a node before its children and returns the first match, or
 * null.
 */
fun findView(root: View, predicate: (View) -> Boolean): View? {
    if (predicate(root)) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) findView(root.getChildAt(i), predicate)?.let { return it }
    return null
}

/**
 * Walks every root of the unmerged tree depth-first and collects each Text value, plus each
 * EditableText in square brackets. An empty list is returned when there is no root, because
 * atLeastOneRootRequired is false.
 */
fun visibleText(rule: SemanticsNodeInteractionsProvider): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        node.children.forEach(::walk)
    }
    rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::walk)
    return out
}

/**
 * The bitmap matches the decor view's current size and is drawn on the UI thread; for PNG the
 * quality value of 100 has no effect.
 */
fun screenshot(rule: AndroidComposeTestRule<*, *>, file: File): File {
    val decor = rule.activity.window.decorView
    val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    rule.runOnUiThread { decor.draw(Canvas(bmp)) }
    file.parentFile?.mkdirs()
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/**
 * Runs a suspending call from the test thread, which is Android's main thread here: Retrofit hands
 * its results to the main looper, so the looper is run until the call is done.
 */
fun <T> awaitOnMain(block: suspend () -> T): T {
    // With Unconfined, the block starts on this thread and runs until its first suspension. The
    // loop then idles the main looper every 5 ms until the block completes or 20 s pass, and
    // getCompleted returns the result, rethrows the block's exception, or throws if the block is
    // still running.
    val result = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Unconfined).async { block() }
    val deadline = System.currentTimeMillis() + 20_000
    while (!result.isCompleted && System.currentTimeMillis() < deadline) {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    return result.getCompleted()
}
