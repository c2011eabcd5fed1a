/*
 * Tests live chat against a FakeChatServer that is reached through TestApi's /chat WebSocket
 * route, either via the LiveChatSection composable or a LiveChatManager called directly.
 * FakeChatServer queues every JSON frame the app sends, can answer each one through onFrame, and
 * greets a new socket through its constructor callback. The shared server sends one history
 * message and an online count. The tests cover replies, admin pinning, nickname clashes, failover
 * between servers, stale sockets after a match change, GIF search and sending, and the rules that
 * refuse messages.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.core.chat.ChatConnectionState
import com.example.core.chat.LiveChatManager
import com.example.core.chat.giphy.GiphyService
import com.example.core.model.Match
import com.example.features.player.LiveChatSection
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The chat server side of a test: records the app's frames and answers through [onFrame]. */
class FakeChatServer(private val onOpen: (WebSocket) -> Unit = {}) : WebSocketListener() {
    // A blocking queue, so OkHttp's reader thread can add frames while the test thread waits in
    // next().
    val frames = LinkedBlockingQueue<JSONObject>()
    // Volatile because onOpen sets it on OkHttp's thread and tests read it on their own; it stays
    // null until a client connects.
    @Volatile var socket: WebSocket? = null
    // A test replaces this to answer frames; the default ignores them.
    var onFrame: (WebSocket, JSONObject) -> Unit = { _, _ -> }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // Stored before the greeting runs, so once a test sees the greeting it can push frames
        // through socket.
        socket = webSocket
        onOpen(webSocket)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Every text frame must be a JSON object; any other text makes this constructor throw.
        val frame = JSONObject(text)
        frames += frame
        onFrame(webSocket, frame)
    }

    /** The next frame of the given type that the app sends. */
    fun next(type: String): JSONObject {
        while (true) {
            // Frames of other types are taken and discarded, so calls must follow send order; for
            // example, next("gif") must come before next("msg") below. If nothing arrives within
            // 20 s, an AssertionError names the missing type.
            val f = frames.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("no '$type' frame")
            if (f.optString("type") == type) return f
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest {
    private val api = TestApi()
    private val chat = FakeChatServer { ws ->
        ws.send("""{"type":"history","data":[{"id":"h1","userId":"u9","username":"Ravi","text":"Kickoff soon @Tester"}]}""")
        ws.send("""{"type":"count","count":3}""")
    }
    private val match = Match(matchId = "m1", team1Name = "Arsenal", team2Name = "Chelsea", category = "Football")

    @get:Rule
    val rule = createComposeRule()

    init {
        phoneFeatures()
        returningUser()
        // Upgrades /chat requests to a WebSocket served by chat; some tests replace this route
        // before connecting.
        api.routes["/chat"] = { MockResponse().withWebSocketUpgrade(chat) }
    }

    private fun openChat() {
        rule.setContent { LiveChatSection(match) }
        // The history text appearing proves the socket is open and the history has been rendered.
        rule.waitForText("Kickoff soon ", substring = true)
        // Messages sent in the first 1.5 s after the socket opens wait in the outbox.
        Thread.sleep(1600)
    }

    private fun send(text: String) {
        rule.onNodeWithTag("chat_input").performTextInput(text)
        rule.onNodeWithTag("chat_send").performClick()
    }

    @Test
    fun historyAndOtherClientsShowAndASentReplyCarriesItsQuote() {
        openChat()
        assertTrue(rule.hasText("3 online", substring = true))
        // A message from another user that arrives after the history.
        chat.socket!!.send("""{"type":"msg","data":{"id":"o1","userId":"u7","username":"Mia","text":"Goal!"}}""")
        rule.waitForText("Goal!")
        // Index 1 is the Reply control on the Goal! message; index 0 belongs to the history
        // message.
        rule.onAllNodesWithContentDescription("Reply")[1].performClick()
        rule.waitForText("Replying to @Mia: Goal!")
        send("What a strike")
        val frame = chat.next("msg")
        // The sent text gains the "@Mia " prefix, and replyTo carries the quoted message's id.
        assertEquals("@Mia What a strike", frame.getString("text"))
        assertEquals("o1", frame.getJSONObject("replyTo").getString("id"))
        rule.waitForText("@Mia What a strike")
    }

    @Test
    fun theAdminCodeOpensThePanelAndPinningShowsTheNotice() {
        // Answers auth frames with success only when the code matches, and echoes a pin action
        // back as a pin frame carrying its text.
        chat.onFrame = { ws, f ->
            if (f.optString("type") == "auth") ws.send("""{"type":"auth","success":${f.optString("code") == "s3cret"},"key":"s3cret"}""")
            if (f.optString("action") == "pin") ws.send("""{"type":"pin","data":{"id":null,"username":"Tester","text":"${f.optString("text")}"}}""")
        }
        openChat()
        // The /admin command goes out as an auth frame, not as a chat message.
        send("/admin s3cret")
        rule.waitForText("Admin")
        rule.onNodeWithText("Admin").performClick()
        rule.onNodeWithTag("admin_announcement").performTextInput("Welcome all")
        rule.onNodeWithText("Pin Notice").performClick()
        rule.onNodeWithText("Close").performClick()
        rule.waitForText("Welcome all", substring = true)
        // Confirms the notice is in the chat_pinned node itself, not just somewhere on screen.
        assertTrue(rule.onNodeWithTag("chat_pinned").fetchSemanticsNode().config.toString().contains("Welcome all"))
    }

    @Test
    fun aTakenNicknameTakesTheServersSuggestion() {
        // Any nick frame gets nick_taken with a suggestion; both the header and the notice show
        // that the client adopted it.
        chat.onFrame = { ws, f -> if (f.optString("type") == "nick") ws.send("""{"type":"nick_taken","suggested":"Tester_42"}""") }
        // No openChat here: the nick frame goes out on connect, without waiting for history.
        rule.setContent { LiveChatSection(match) }
        rule.waitForText("Chat as @Tester_42")
        rule.waitForText("Nickname already taken. Set to @Tester_42.")
    }

    @Test
    fun aFullServerMovesTheChatToTheNextServerAndAnUnreachableOneOnceTheDebounceEnds() {
        val third = FakeChatServer()
        fun ws(path: String) = api.url(path).replace("http", "ws")
        // The servers, in order: one that closes at once with code 4001 "server_full", one with no
        // route set here, and a working one.
        api.chatConfig = """{"Server_1":"${ws("/full")}","Server_2":"${ws("/gone")}","Server_3":"${ws("/next")}"}"""
        api.routes["/full"] = { MockResponse().withWebSocketUpgrade(FakeChatServer { it.close(4001, "server_full") }) }
        api.routes["/next"] = { MockResponse().withWebSocketUpgrade(third) }
        rule.setContent { LiveChatSection(match) }
        // The retry waits on the main looper's clock.
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); third.frames.any { it.optString("type") == "nick" } }
        // The chosen server is shown as "Server 3", with the key's underscore shown as a space.
        rule.waitForText("Server 3")
    }

    @Test
    fun aReplacedSocketsLateMessageAndCloseLeaveTheNewConnectionAlone() {
        val sockets = LinkedBlockingQueue<WebSocket>()
        api.routes["/chat"] = { MockResponse().withWebSocketUpgrade(FakeChatServer { sockets += it }) }
        val manager = LiveChatManager(appContext, match)
        rule.waitUntil(20_000) { manager.chatServers.value["Server_1"]!!.startsWith("ws://") }
        manager.connect()
        // The first socket, opened for match m1.
        val first = sockets.poll(20, TimeUnit.SECONDS)!!
        // Changing the match opens a new socket, and the second entry in the queue confirms it.
        manager.updateMatch(Match(matchId = "m2", team1Name = "Sevilla", team2Name = "Valencia"))
        sockets.poll(20, TimeUnit.SECONDS)!!
        rule.waitUntil(20_000) { manager.connectionState.value == ChatConnectionState.CONNECTED }
        // The old socket's last count and close handshake arrive only now.
        first.send("""{"type":"count","count":9000}""")
        first.close(1000, "bye")
        // A one-second pause gives the stale frames time to be handled.
        Thread.sleep(1000)
        // Neither the old socket's count nor its close may move the state away from CONNECTED or
        // change the selected server.
        assertEquals(ChatConnectionState.CONNECTED, manager.connectionState.value)
        assertEquals("Server_1", manager.selectedServerName.value)
        // Closes the live socket so it does not outlast the test.
        manager.disconnect()
    }

    @Test
    fun aPickedGifFromTheSearchIsSent() {
        // A refused search gives its connection back to the pool.
        System.setProperty("helytv.giphy.url", api.url("/down"))
        api.routes["/down"] = { MockResponse().setResponseCode(503).setBody("busy") }
        val client = OkHttpClient()
        // A 503 gives an empty result, not an exception.
        assertTrue(runBlocking { GiphyService(client).search("goal") }.isEmpty())
        // Exactly one idle connection means the refused response was closed and its connection
        // kept for reuse.
        assertEquals(1, client.connectionPool.idleConnectionCount())

        System.setProperty("helytv.giphy.url", api.url("/gifs"))
        api.routes["/gifs/search"] = {
            MockResponse().setBody("""{"data":[{"id":"g1","title":"Goal","images":{"fixed_height_small":{"url":"${api.url("/g1.gif")}"},"downsized_medium":{"url":"${api.url("/g1.gif")}"}}}]}""")
        }
        // Opening the picker also asks for trending, which returns nothing.
        api.routes["/gifs/trending"] = { MockResponse().setBody("""{"data":[]}""") }
        openChat()
        rule.onNodeWithText("GIF").performClick()
        rule.onNodeWithTag("gif_search").performTextInput("goal")
        rule.waitForTag("gif_item_g1")
        rule.onNodeWithTag("gif_item_g1").performClick()
        // Picking a GIF sends a gif frame with its URL, then a msg frame whose text embeds it as
        // [gif:id:url].
        assertEquals(api.url("/g1.gif"), chat.next("gif").getString("url"))
        assertEquals("[gif:g1:${api.url("/g1.gif")}]", chat.next("msg").getString("text"))
        // Cleared so later tests see no override.
        System.clearProperty("helytv.giphy.url")
    }

    @Test
    fun sendRulesRefuseLongEmojiHeavyRepeatedLinkedFastAndSlowModeMessages() {
        val manager = LiveChatManager(appContext, match)
        // Each refusal must return false and set systemNotice to text starting with the given
        // prefix; the assertion message names the refused text.
        fun refused(text: String, notice: String) {
            assertFalse(text, manager.sendMessage(text))
            assertTrue(manager.systemNotice.value!!, manager.systemNotice.value!!.startsWith(notice))
        }
        // 301 characters is over the length limit.
        refused("x".repeat(301), "Message too long")
        // Seven emoji are too many for one message.
        refused("😀".repeat(7), "Too many emojis")
        assertTrue(manager.sendMessage("hello"))
        // "HELLO" counts as a repeat of "hello" even though the case differs.
        refused("HELLO", "Please wait before repeating")
        refused("see www.example.com now", "Links are not allowed")
        (1..7).forEach { assertTrue(manager.sendMessage("message $it")) }
        refused("one more", "Slow down!")
        manager.disconnect()

        // Greets with a 30 000 ms slow mode.
        val slow = FakeChatServer { it.send("""{"type":"slowmode","ms":30000}""") }
        api.routes["/chat"] = { MockResponse().withWebSocketUpgrade(slow) }
        val slowManager = LiveChatManager(appContext, match)
        rule.waitUntil(20_000) { slowManager.chatServers.value["Server_1"]!!.startsWith("ws://") }
        slowManager.connect()
        // slowModeMs takes the server's value once the frame has been handled.
        rule.waitUntil(20_000) { slowManager.slowModeMs.value == 30_000L }
        assertTrue(slowManager.sendMessage("first"))
        // Inside the 30 s window, a second send is refused.
        assertFalse(slowManager.sendMessage("second"))
        assertTrue(slowManager.systemNotice.value!!.startsWith("Slow mode active"))
        slowManager.disconnect()
    }
}
