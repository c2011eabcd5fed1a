/*
 * Runs one live chat session for the current match over a WebSocket and exposes its state to the
 * UI as StateFlows. connect() builds the socket URL from the selected server key, the match slug
 * and the persisted ids. The onMessage, onClosing and onFailure callbacks act only for the socket
 * still held in activeWebSocket. Incoming text goes to handleIncomingJson, which rewrites
 * messages, the pin, roles, the mod log, slow mode and the online count, and can call
 * failoverToNextServer to move round the five server keys and reconnect. Chat text must pass
 * sendMessage's local rules and is then sent or queued in the outbox, which flushOutbox drains
 * after the socket opens; every other command goes through sendJsonPayload and is sent only while
 * connected.
 */
package com.example.core.chat

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.core.api.HelyTvApiService
import com.example.core.model.Match
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Holds at most one socket in activeWebSocket, and connect() tears down the previous one first.
 * Construction reads the stored admin code and starts the server-list fetch but opens no socket;
 * callers must call connect(), or updateMatch() with a new slug.
 */
class LiveChatManager(
    private val context: Context,
    initialMatch: Match? = null,
    private val apiService: HelyTvApiService = HelyTvApiService.create()
) {
    /**
     * Declared before userId and deviceId because their initializers read it, and Kotlin runs
     * property initializers in source order.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val TAG = "LiveChatManager"
        private const val PREFS_NAME = "helytv_user_settings"
        private const val KEY_USERNAME = "helytv_username"
        private const val KEY_ADMIN_CODE = "helytv_admin_code"
        private const val KEY_USER_ID = "helytv_uid"
        private const val KEY_DEVICE_ID = "helytv_device_id"
        private const val KEY_NICKNAME_SET = "helytv_nickname_customized"

        private val LINK_PATTERN = Pattern.compile("(?i)(https?://|www\\.|\\b[a-zA-Z0-9-]+\\.(com|net|org|xyz|tv|cc|io|me|app|site|live|club|top)\\b)")
        private const val DEFAULT_CHAT_WS = "wss://chat-server.example"
    }

    /**
     * Both ids are read or created during construction and stay fixed for this object's life;
     * connect() puts both into the socket URL, and sendMessage puts userId into each message.
     */
    val userId: String = loadOrCreateUserId()
    val deviceId: String = loadOrCreateDeviceId()

    private val _match = MutableStateFlow(initialMatch)
    val match: StateFlow<Match?> = _match.asStateFlow()

    /**
     * Falls back to general when no match is given. The slug is sent as matchId, and updateMatch
     * compares against it to decide whether to reconnect.
     */
    private val _matchSlug = MutableStateFlow(initialMatch?.chatSlug ?: "general")
    val matchSlug: StateFlow<String?> = _matchSlug.asStateFlow()

    private val coroutineScope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * Runs delayed work on the main thread rather than OkHttp's: the outbox flush after an open
     * and deferred failover retries.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * With pingInterval set, OkHttp pings every 25 s, and a missing pong fails the socket through
     * onFailure, which fails over. A connect that exceeds 10 s ends the same way.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // no read timeout
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    // Volatile, since the socket callbacks compare against it on OkHttp's threads.
    @Volatile
    private var activeWebSocket: WebSocket? = null
    /**
     * Set in onOpen; sendMessage queues instead of sending for 1500 ms after it.
     */
    private var connectedAtTimestamp: Long = 0

    // Server fallback structure mapped by keys server names, prioritized listing
    private val orderedServerKeys = listOf("Server_1", "Server_2", "Server_3", "Server_4", "Server_5")
    
    /**
     * Every key starts at the same default URL, so a connection works before fetchChatServers
     * finishes. Only keys listed in orderedServerKeys are ever chosen by connect().
     */
    private val _chatServers = MutableStateFlow<Map<String, String>>(mapOf(
        "Server_1" to DEFAULT_CHAT_WS,
        "Server_2" to DEFAULT_CHAT_WS,
        "Server_3" to DEFAULT_CHAT_WS,
        "Server_4" to DEFAULT_CHAT_WS,
        "Server_5" to DEFAULT_CHAT_WS
    ))
    val chatServers: StateFlow<Map<String, String>> = _chatServers.asStateFlow()

    /**
     * Index into orderedServerKeys, changed only by failoverToNextServer and selectServer and read
     * by connect().
     */
    private var currentServerIndex = 0
    /**
     * Starts at 0, so the first failover is never deferred.
     */
    private var lastFailoverTimestamp = 0L

    private val _selectedServerName = MutableStateFlow("Server_1")
    val selectedServerName: StateFlow<String> = _selectedServerName.asStateFlow()

    private val _connectionState = MutableStateFlow(ChatConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ChatConnectionState> = _connectionState.asStateFlow()

    private val _onlineCount = MutableStateFlow(1)
    val onlineCount: StateFlow<Int> = _onlineCount.asStateFlow()

    private val _pinnedNotice = MutableStateFlow<PinnedNotice?>(null)
    val pinnedNotice: StateFlow<PinnedNotice?> = _pinnedNotice.asStateFlow()

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _username = MutableStateFlow(loadOrCreateUsername())
    val username: StateFlow<String> = _username.asStateFlow()

    private val _isAdmin = MutableStateFlow(false)
    val isAdmin: StateFlow<Boolean> = _isAdmin.asStateFlow()

    private val _isMod = MutableStateFlow(false)
    val isMod: StateFlow<Boolean> = _isMod.asStateFlow()

    private val _modLog = MutableStateFlow<List<ModLogEntry>>(emptyList())
    val modLog: StateFlow<List<ModLogEntry>> = _modLog.asStateFlow()

    /**
     * Minimum gap in milliseconds between a non-privileged user's sends, as last reported by a
     * slowmode message; 0 means off.
     */
    private val _slowModeMs = MutableStateFlow(0L)
    val slowModeMs: StateFlow<Long> = _slowModeMs.asStateFlow()

    /**
     * Single slot: each notice replaces the previous one until clearSystemNotice sets it to null.
     */
    private val _systemNotice = MutableStateFlow<String?>(null)
    val systemNotice: StateFlow<String?> = _systemNotice.asStateFlow()

    // Queue to buffer sent socket messages until handshake is cleared
    private val outbox = mutableListOf<String>()
    /**
     * lastSentText and lastSentTimestamp change only when sendMessage accepts a message. The
     * duplicate rule uses both, and slow mode uses the timestamp.
     */
    private var lastSentText = ""
    private var lastSentTimestamp = 0L
    /**
     * Accept times of recent sends, pruned to the last 10000 ms on each sendMessage call. Sends by
     * admins and mods are recorded too, though the limit never blocks them.
     */
    private val recentSendTimestamps = mutableListOf<Long>()

    init {
        // Populate admin from local SharedPreferences cache
        val cachedAdminCode = prefs.getString(KEY_ADMIN_CODE, null)
        // Admin state comes from the stored code alone, before any server reply. onOpen re-sends
        // the code, and an auth reply with success false clears both the flag and the stored code.
        if (!cachedAdminCode.isNullOrBlank()) {
            _isAdmin.value = true
        }

        // Fetch server list dynamically from remote config
        fetchChatServers()
    }

    private fun loadOrCreateUserId(): String {
        val cached = prefs.getString(KEY_USER_ID, null)
        if (!cached.isNullOrBlank()) return cached
        // u_ followed by the first 8 hex digits of a UUID with its dashes removed. apply() writes
        // in the background, but this instance uses the returned value either way.
        val newId = "u_" + UUID.randomUUID().toString().replace("-", "").take(8)
        prefs.edit().putString(KEY_USER_ID, newId).apply()
        return newId
    }

    private fun loadOrCreateDeviceId(): String {
        val cached = prefs.getString(KEY_DEVICE_ID, null)
        if (!cached.isNullOrBlank()) return cached
        // Same scheme as the user id, with a dev_ prefix and 12 hex digits.
        val newId = "dev_" + UUID.randomUUID().toString().replace("-", "").take(12)
        prefs.edit().putString(KEY_DEVICE_ID, newId).apply()
        return newId
    }

    private fun loadOrCreateUsername(): String {
        val cached = prefs.getString(KEY_USERNAME, null)
        if (!cached.isNullOrBlank()) return cached
        // Fan_ plus a number from 1000 to 9999, which passes setUsername's pattern. It does not
        // mark the nickname as configured, so isNicknameConfigured stays false.
        val random = "Fan_${(1000..9999).random()}"
        prefs.edit().putString(KEY_USERNAME, random).apply()
        return random
    }

    fun isNicknameConfigured(): Boolean {
        return prefs.getBoolean(KEY_NICKNAME_SET, false)
    }

    fun markNicknameConfigured() {
        prefs.edit().putBoolean(KEY_NICKNAME_SET, true).apply()
    }

    /**
     * One word from each list plus a three-digit number, at most 17 characters, within
     * setUsername's limit of 20. It only returns the name; it does not apply it.
     */
    fun generateRandomNickname(): String {
        val adjectives = listOf("Striker", "Goalie", "Wicket", "Forward", "Midfield", "Pitcher", "Slam", "Dribbler", "Sniper", "Blaster", "Racer", "Captain")
        val suffixes = listOf("Pro", "Star", "Elite", "Legend", "Hunter", "King", "Wolf", "Hero", "Ace", "Master")
        val number = (100..999).random()
        return "${adjectives.random()}${suffixes.random()}$number"
    }

    fun setUsername(newNick: String) {
        // Every @ is removed and outer spaces are trimmed before the check, so " @Ace_7 " becomes
        // Ace_7 and is accepted, while "a" and "Bob Smith" are rejected.
        val cleaned = newNick.trim().replace("@", "")
        if (cleaned.length in 2..20 && cleaned.matches(Regex("^[A-Za-z0-9_]{2,20}$"))) {
            _username.value = cleaned
            prefs.edit().putString(KEY_USERNAME, cleaned).apply()
            markNicknameConfigured()
            val json = JSONObject().apply {
                put("type", "nick")
                put("username", cleaned)
            }
            // Sent only while connected. Otherwise the stored name is registered by onOpen on the
            // next connection.
            sendJsonPayload(json)
        } else {
            _systemNotice.value = "Username must be 2-20 characters (letters, numbers, underscores)."
        }
    }

    fun updateMatch(newMatch: Match) {
        // An unchanged slug does nothing, so the socket and messages are kept. A new slug clears
        // the messages and the pin and reconnects with the slug in the URL; roles, the mod log and
        // the server choice stay as they are.
        if (_matchSlug.value != newMatch.chatSlug) {
            _match.value = newMatch
            _matchSlug.value = newMatch.chatSlug
            // Wipe local messages list cleanly
            _messages.value = emptyList()
            _pinnedNotice.value = null
            
            // Reconnect socket
            connect()
        }
    }

    /**
     * Returns at once and runs on the IO scope. An empty reply or an exception keeps the current
     * map; a non-empty one is merged over it, replacing matching keys and adding new ones. No
     * reconnect happens, so new URLs apply from the next connect().
     */
    fun fetchChatServers() {
        coroutineScope.launch {
            try {
                val loadedConfig = apiService.getChatConfig()
                if (loadedConfig.isNotEmpty()) {
                    val mergedMap = _chatServers.value.toMutableMap()
                    loadedConfig.forEach { (k, v) -> mergedMap[k] = v }
                    _chatServers.value = mergedMap
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to fetch chat config, using fallback: ${e.message}")
            }
        }
    }

    fun failoverToNextServer(reason: String) {
        val now = System.currentTimeMillis()
        // Several triggers can fire for one outage: onFailure, a "Server full" system text, or a
        // high count. The first one moves to the next server; the rest come from the replaced
        // socket and are ignored. A trigger from the new socket within 2500 ms of the switch is
        // retried when that window ends, if its socket is still the active one. For example, calls
        // at t=0 and t=1800 switch at t=0 and t=2500, and calls at t=0 and t=2600 switch at once.
        if (now - lastFailoverTimestamp < 2500) {
            // The deferred retry is tied to the socket active now, and it is dropped if connect()
            // has replaced that socket before the delay ends.
            val socket = activeWebSocket
            mainHandler.postDelayed({ if (socket != null && socket === activeWebSocket) failoverToNextServer(reason) }, 2500 - (now - lastFailoverTimestamp))
            return
        }
        lastFailoverTimestamp = now

        // Wraps round the five keys: from Server_5 at index 4 it goes back to Server_1.
        currentServerIndex = (currentServerIndex + 1) % orderedServerKeys.size
        val nextServerKey = orderedServerKeys[currentServerIndex]
        _selectedServerName.value = nextServerKey

        // The shown number is 1-based. Moving to index 2 after an onFailure shows "Server
        // unreachable. Connecting to Server 3...".
        _systemNotice.value = "$reason. Connecting to Server ${currentServerIndex + 1}..."
        Log.i(TAG, "Chat server failover: switching to $nextServerKey (index: $currentServerIndex) reason=$reason")
        
        connect()
    }

    /**
     * An unknown name leaves the index unchanged. connect() then resets selectedServerName from
     * the index, so the current server is reconnected and shown.
     */
    fun selectServer(serverName: String) {
        val idx = orderedServerKeys.indexOf(serverName)
        if (idx >= 0) currentServerIndex = idx
        _selectedServerName.value = serverName
        connect()
    }

    fun connect() {
        // Closing and forgetting the old socket first means only the socket created below is
        // active, and the old socket's callbacks are ignored.
        disconnect()

        val activeServerName = orderedServerKeys.getOrElse(currentServerIndex) { "Server_1" }
        _selectedServerName.value = activeServerName

        // A key missing from the map falls back to the default URL. Trailing slashes are removed,
        // so exactly one slash comes before the query.
        val mapUrl = _chatServers.value[activeServerName] ?: DEFAULT_CHAT_WS
        val base = mapUrl.trimEnd('/')

        // Each value is form-encoded, so a slug containing a space gets a plus sign in its place.
        // If encoding throws, the raw value is used.
        val encodedMatchId = try {
            URLEncoder.encode(_matchSlug.value, "UTF-8")
        } catch (e: Exception) {
            _matchSlug.value
        }

        val encodedUserId = try {
            URLEncoder.encode(userId, "UTF-8")
        } catch (e: Exception) {
            userId
        }

        val encodedDeviceId = try {
            URLEncoder.encode(deviceId, "UTF-8")
        } catch (e: Exception) {
            deviceId
        }

        val connectUrl = "$base/?matchId=$encodedMatchId&userId=$encodedUserId&deviceId=$encodedDeviceId"

        // Set before the socket exists. sendMessage sees CONNECTING and queues without starting a
        // second connect.
        _connectionState.value = ChatConnectionState.CONNECTING

        try {
            // A configured value that Request.Builder rejects, such as one without a ws, wss, http
            // or https scheme, throws here and is caught below, which moves to the next server.
            val req = Request.Builder().url(connectUrl).build()
            activeWebSocket = okHttpClient.newWebSocket(req, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // sendMessage holds sends for 1500 ms after this time. The flush below is
                    // posted for 1600 ms, just after that window.
                    connectedAtTimestamp = System.currentTimeMillis()
                    _connectionState.value = ChatConnectionState.CONNECTED

                    // Immediately register nick
                    val regObj = JSONObject().apply {
                        put("type", "nick")
                        put("username", _username.value)
                    }
                    // Sent straight on this socket rather than through sendJsonPayload, whose
                    // CONNECTED check this call does not rely on.
                    webSocket.send(regObj.toString())

                    // If active admin password code stored, re-authenticate with server automatically
                    val adminCode = prefs.getString(KEY_ADMIN_CODE, null)
                    // Re-sends the stored code in both forms that authenticateAdmin uses, so admin
                    // status is renewed on every connection, including after a failover.
                    if (!adminCode.isNullOrBlank()) {
                        val authJson = JSONObject().apply {
                            put("type", "auth")
                            put("code", adminCode)
                            put("key", adminCode)
                        }
                        webSocket.send(authJson.toString())
                        
                        // Also send the code as a slash command message
                        val cmd = JSONObject().apply {
                            put("type", "msg")
                            put("text", "/admin $adminCode")
                            put("username", _username.value)
                            put("userId", userId)
                        }
                        webSocket.send(cmd.toString())
                    }

                    // Flush queue
                    mainHandler.postDelayed({ flushOutbox() }, 1600)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Messages from a socket that connect() has replaced are dropped.
                    if (webSocket !== activeWebSocket) return
                    handleIncomingJson(text)
                }

                // The server's close frame arrives here; OkHttp calls onClosed only once this side
                // has closed too, which a 4001 "server_full" close never leads to.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // A socket that connect() has since replaced no longer speaks for the chat.
                    if (webSocket !== activeWebSocket) return
                    _connectionState.value = ChatConnectionState.DISCONNECTED
                    // Any other close only marks the chat disconnected; nothing here reconnects on
                    // its own.
                    if (code == 4001 || reason.contains("server_full", ignoreCase = true)) {
                        failoverToNextServer("Server full (redirecting)")
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.w(TAG, "Chat WebSocket connection error: ${t.message}")
                    // Logging comes before the check, so failures of replaced sockets are logged
                    // but change nothing.
                    if (webSocket !== activeWebSocket) return
                    _connectionState.value = ChatConnectionState.ERROR
                    // Every transport failure of the live socket tries the next server. The debounce
                    // in failoverToNextServer keeps this from cycling faster than once per 2500 ms.
                    failoverToNextServer("Server unreachable")
                }
            })
        } catch (e: Exception) {
            // Reached when building the request or creating the socket throws. The next server is
            // then tried, subject to the same 2500 ms deferral.
            Log.e(TAG, "Error initiating WebSocket: ${e.message}")
            _connectionState.value = ChatConnectionState.ERROR
            failoverToNextServer("Connection failed")
        }
    }

    /**
     * Always sets DISCONNECTED, even when no socket is open; errors from close() are ignored.
     */
    fun disconnect() {
        try {
            activeWebSocket?.close(1000, "Leaving chat")
        } catch (e: Exception) {}
        // Cleared right after close, so the closing socket's onClosing and onFailure see it is no
        // longer active and do not fail over.
        activeWebSocket = null
        _connectionState.value = ChatConnectionState.DISCONNECTED
    }

    /**
     * Dispatches on the type field. Unknown types are ignored, and malformed JSON is logged and
     * dropped. It runs on OkHttp's thread, which is why list changes go through update.
     */
    private fun handleIncomingJson(jsonStr: String) {
        try {
            val json = JSONObject(jsonStr)
            val type = json.optString("type")

            when (type) {
                "system" -> {
                    val msgText = json.optString("text")
                    if (msgText.isNotBlank()) {
                        _systemNotice.value = msgText
                        // A system text containing Server full, in any case, is shown and also
                        // moves to the next server.
                        if (msgText.contains("Server full", ignoreCase = true)) {
                            failoverToNextServer("Server full")
                        }
                    }
                }
                "history" -> {
                    val dataArr = json.optJSONArray("data")
                    if (dataArr != null) {
                        val items = mutableListOf<ChatMessage>()
                        for (i in 0 until dataArr.length()) {
                            val obj = dataArr.optJSONObject(i) ?: continue
                            items.add(parseMessageItem(obj))
                        }
                        // History replaces the whole list; array items that are not objects are
                        // skipped.
                        _messages.value = items
                    }
                }
                "msg" -> {
                    // The message may sit under data or be the top-level object itself.
                    val obj = json.optJSONObject("data") ?: json
                    val msg = parseMessageItem(obj)
                    _messages.update { current ->
                        val curList = current.toMutableList()

                        // Upsert to avoid duplication
                        val idx = curList.indexOfFirst { it.id == msg.id }
                        // An existing id is replaced in place, so an incoming copy of a message
                        // added locally by sendMessage takes its spot. A new id is appended, and
                        // above 200 the oldest is removed: 200 messages plus a new one leaves 200.
                        if (idx >= 0) {
                            curList[idx] = msg
                        } else {
                            curList.add(msg)
                            if (curList.size > 200) curList.removeAt(0)
                        }
                        curList
                    }
                }
                "pin" -> {
                    // data may be an object, a string or missing. A string pins text only, with
                    // PinnedNotice's other defaults; anything else clears the pin.
                    val pinObj = json.opt("data")
                    if (pinObj is JSONObject) {
                        _pinnedNotice.value = PinnedNotice(
                            id = if (pinObj.has("id") && !pinObj.isNull("id")) pinObj.optString("id") else null,
                            username = pinObj.optString("username", "Admin"),
                            text = pinObj.optString("text", ""),
                            isAdmin = pinObj.optBoolean("isAdmin", true),
                            isMod = pinObj.optBoolean("isMod", false),
                            timestamp = pinObj.optLong("timestamp", System.currentTimeMillis())
                        )
                    } else if (pinObj is String && pinObj.isNotBlank()) {
                        _pinnedNotice.value = PinnedNotice(text = pinObj)
                    } else {
                        _pinnedNotice.value = null
                    }
                }
                "unpin" -> {
                    _pinnedNotice.value = null
                }
                "clear" -> {
                    _messages.value = emptyList()
                    _systemNotice.value = "Chat cleared by an admin."
                }
                "delete" -> {
                    // Removes every message with that id; a blank or missing msgId is ignored.
                    val msgId = json.optString("msgId", "")
                    if (msgId.isNotBlank()) {
                        _messages.update { current -> current.filter { it.id != msgId } }
                    }
                }
                "nick_taken" -> {
                    val sugg = json.optString("suggested")
                    if (sugg.isNotBlank()) {
                        // The suggested name replaces the local one and is stored, but it is not
                        // sent back as a nick message.
                        _username.value = sugg
                        prefs.edit().putString(KEY_USERNAME, sugg).apply()
                        _systemNotice.value = "Nickname already taken. Set to @$sugg."
                    }
                }
                "auth" -> {
                    val success = json.optBoolean("success", false)
                    if (success) {
                        _isAdmin.value = true
                        val key = json.optString("key", "")
                        if (key.isNotBlank()) {
                            // Only a non-blank key from the reply is stored. authenticateAdmin
                            // never stores the code itself.
                            prefs.edit().putString(KEY_ADMIN_CODE, key).apply()
                        }
                        _systemNotice.value = "Admin privileges granted."
                    } else {
                        _isAdmin.value = false
                        // Removing the code stops onOpen from re-sending it on later connections.
                        prefs.edit().remove(KEY_ADMIN_CODE).apply()
                        _systemNotice.value = "Incorrect admin password."
                    }
                }
                "mod_granted" -> {
                    _isMod.value = true
                    _systemNotice.value = "Moderator privileges granted."
                }
                "mod_revoked" -> {
                    _isMod.value = false
                    _systemNotice.value = "Moderator privileges revoked."
                }
                "mod_log" -> {
                    val entries = json.optJSONArray("entries")
                    if (entries != null) {
                        val list = mutableListOf<ModLogEntry>()
                        for (i in 0 until entries.length()) {
                            val obj = entries.optJSONObject(i) ?: continue
                            list.add(
                                ModLogEntry(
                                    at = obj.optLong("at", System.currentTimeMillis()),
                                    by = obj.optString("by", "Admin"),
                                    action = obj.optString("action", ""),
                                    target = obj.optString("target", ""),
                                    reason = obj.optString("reason", ""),
                                    msgId = obj.optString("msgId", ""),
                                    value = obj.optString("value", "")
                                )
                            )
                        }
                        _modLog.value = list
                    }
                }
                "mod_log_entry" -> {
                    val obj = json.optJSONObject("entry")
                    if (obj != null) {
                        val entry = ModLogEntry(
                            at = obj.optLong("at", System.currentTimeMillis()),
                            by = obj.optString("by", "Admin"),
                            action = obj.optString("action", ""),
                            target = obj.optString("target", ""),
                            reason = obj.optString("reason", ""),
                            msgId = obj.optString("msgId", ""),
                            value = obj.optString("value", "")
                        )
                        // Newest first: the new entry goes in front of at most 199 older ones, so
                        // the log holds at most 200.
                        _modLog.value = listOf(entry) + _modLog.value.take(199)
                    }
                }
                "count" -> {
                    // A missing count reads as 1.
                    val count = json.optInt("count", 1)
                    _onlineCount.value = count
                    // A count of 8000 or more moves this client to the next server, and repeated
                    // counts are deferred by failoverToNextServer.
                    if (count >= 8000) {
                        failoverToNextServer("Server reached 8,000 capacity")
                    }
                }
                "slowmode" -> {
                    val ms = json.optLong("ms", 0L)
                    _slowModeMs.value = ms
                }
                "gif" -> {
                    val gifId = json.optString("id", "")
                    val gifUrl = json.optString("url", "")
                    val senderUsername = json.optString("username", "Fan")
                    if (gifId.isNotBlank() || gifUrl.isNotBlank()) {
                        // The same [gif:id:url] form that sendGif puts into its chat text, so both
                        // render alike; either part may be empty.
                        val text = "[gif:$gifId:$gifUrl]"
                        // The id holds the receive time in milliseconds, so the check below only
                        // catches two identical events in the same millisecond.
                        val id = "msg_gif_${System.currentTimeMillis()}_$gifId"
                        val newMsg = ChatMessage(
                            id = id,
                            username = senderUsername,
                            text = text,
                            timestamp = System.currentTimeMillis()
                        )
                        _messages.update { current ->
                            val curList = current.toMutableList()
                            if (curList.none { it.id == id }) {
                                curList.add(newMsg)
                            }
                            curList
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error parsing incoming chat JSON: ${e.message}")
        }
    }

    /**
     * Missing fields get defaults: an id from the current time, username Viewer, empty text and
     * timestamp now. userId is null when it is absent or JSON null, and each mention is read as a
     * string.
     */
    private fun parseMessageItem(obj: JSONObject): ChatMessage {
        val replyObj = obj.optJSONObject("replyTo")
        val replyTo = if (replyObj != null) {
            ReplyQuote(
                id = replyObj.optString("id", ""),
                username = replyObj.optString("username", "Fan"),
                text = replyObj.optString("text", "")
            )
        } else null

        val mentions = mutableListOf<String>()
        val arr = obj.optJSONArray("mentions")
        if (arr != null) {
            for (j in 0 until arr.length()) {
                mentions.add(arr.optString(j))
            }
        }

        return ChatMessage(
            id = obj.optString("id", "msg_${System.currentTimeMillis()}"),
            userId = if (obj.has("userId") && !obj.isNull("userId")) obj.optString("userId") else null,
            username = obj.optString("username", "Viewer"),
            text = obj.optString("text", ""),
            isAdmin = obj.optBoolean("isAdmin", false),
            isMod = obj.optBoolean("isMod", false),
            timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
            mentions = mentions,
            replyTo = replyTo
        )
    }

    fun clearSystemNotice() {
        _systemNotice.value = null
    }

    /**
     * Returns true as soon as the code is non-blank; the real result arrives later as an auth
     * message. Both payloads use sendJsonPayload, so when not connected nothing is sent, yet true
     * is still returned.
     */
    fun authenticateAdmin(code: String): Boolean {
        val trimmed = code.trim()
        if (trimmed.isBlank()) return false
        _systemNotice.value = "Authenticating admin credentials..."
        
        val authJson = JSONObject().apply {
            put("type", "auth")
            put("code", trimmed)
            put("key", trimmed)
        }
        sendJsonPayload(authJson)
        
        // Also send the code as a slash command message
        val slashCmd = JSONObject().apply {
            put("type", "msg")
            put("id", "auth_${System.currentTimeMillis()}")
            put("text", "/admin $trimmed")
            put("username", _username.value)
            put("userId", userId)
        }
        sendJsonPayload(slashCmd)
        return true
    }

    /**
     * Checks run in order: /admin, length, emoji count, duplicate, links, rate, then slow mode.
     * The first failure sets a notice and returns false, and nothing is recorded or queued. A
     * message that passes is sent or queued and added to the local list at once.
     */
    fun sendMessage(text: String, replyTo: ReplyQuote? = null): Boolean {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return false

        // Commands like /admin
        if (trimmed.startsWith("/admin", ignoreCase = true)) {
            // Strips the prefix and one space, then trims. The code never reaches the rules below
            // or the message list.
            val code = trimmed.removePrefix("/admin").removePrefix(" ").trim()
            if (code.isNotBlank()) {
                return authenticateAdmin(code)
            } else {
                _systemNotice.value = "Usage: /admin <password>"
                return false
            }
        }

        val now = System.currentTimeMillis()

        // Rule 1: Length limit
        if (trimmed.length > 300) {
            _systemNotice.value = "Message too long (max 300 characters)."
            return false
        }

        // Rule 2: Emoji density
        val emojiCount = countEmojis(trimmed)
        // countEmojis counts per UTF-16 char, so an emoji stored as a surrogate pair counts 2:
        // seven such emoji give 14 and are refused.
        if (emojiCount > 12) {
            _systemNotice.value = "Too many emojis (maximum 12 allowed)."
            return false
        }

        // Rule 3: Duplicates
        if (trimmed.equals(lastSentText, ignoreCase = true) && (now - lastSentTimestamp < 25000)) {
            // The same text in any case within 25000 ms of the last accepted message is refused.
            // Only the most recent accepted text is compared.
            _systemNotice.value = "Please wait before repeating the same message."
            return false
        }

        // Rule 4: Link filter
        val isPrivileged = _isAdmin.value || _isMod.value
        // Admins, mods and any text starting with [gif: skip the link check.
        if (!isPrivileged && !trimmed.startsWith("[gif:", ignoreCase = true)) {
            val linkMatcher = LINK_PATTERN.matcher(trimmed)
            if (linkMatcher.find()) {
                _systemNotice.value = "Links are not allowed in the live chat."
                return false
            }
        }

        // Rule 5: Rate limiter (anti-spam, max 8 msgs per 10 seconds)
        recentSendTimestamps.removeAll { now - it > 10000 }
        // With eight sends at t=0 through t=7000, a send at t=8000 is refused. At t=10001 the t=0
        // entry has been pruned, so the send passes.
        if (recentSendTimestamps.size >= 8 && !isPrivileged) {
            _systemNotice.value = "Slow down! Maximum 8 messages per 10 seconds."
            return false
        }

        // Rule 6: Slow Mode protection
        val curSlowMode = _slowModeMs.value
        if (curSlowMode > 0L && (now - lastSentTimestamp) < curSlowMode && !isPrivileged) {
            // Whole seconds left, rounded down but at least 1. With 5000 ms slow mode and 1200 ms
            // since the last send, 3800 ms remain and the notice says 3s; after 4500 ms, 500 ms
            // gives 1s.
            val remain = ((curSlowMode - (now - lastSentTimestamp)) / 1000).coerceAtLeast(1L)
            _systemNotice.value = "Slow mode active. Wait ${remain}s."
            return false
        }

        // Structure message object
        val msgId = "msg_${now}_${UUID.randomUUID().toString().replace("-", "").take(6)}"
        val curUsername = _username.value
        val replyMention = replyTo?.username?.replace("@", "")?.trim()
        
        var finalMarkdownText = trimmed
        // A reply gets an @name prefix unless the text already mentions that name in any case:
        // replying to @Bob with hi sends "@Bob hi".
        if (replyTo != null && replyMention != null && replyMention.isNotBlank() && !trimmed.contains("@$replyMention", ignoreCase = true)) {
            finalMarkdownText = "@$replyMention $trimmed"
        }

        // Build socket payload
        val payload = JSONObject().apply {
            put("type", "msg")
            put("id", msgId)
            put("text", finalMarkdownText)
            put("username", curUsername)
            put("userId", userId)
            put("timestamp", now)
            if (replyTo != null && replyMention != null) {
                put("replyTo", JSONObject().apply {
                    put("id", replyTo.id)
                    put("username", replyMention)
                    // The quoted text is cut to 120 characters in the payload only; the local copy
                    // keeps the whole ReplyQuote.
                    put("text", replyTo.text.take(120))
                })
            }
        }
        val jsonStr = payload.toString()

        // State sync statistics
        lastSentText = trimmed
        // Recorded even when the payload is queued, so queued messages still count toward the
        // duplicate, rate and slow-mode rules.
        lastSentTimestamp = now
        recentSendTimestamps.add(now)

        // Socket enqueue or flush
        val sinceConnect = now - connectedAtTimestamp
        // Sent directly only after 1500 ms of being connected. If the socket opened at t=10000 and
        // the send is at t=11000, the payload is queued and goes out with the flush at t=11600. A
        // refused or failing send also falls back to the outbox.
        if (_connectionState.value == ChatConnectionState.CONNECTED && sinceConnect >= 1500) {
            try {
                if (activeWebSocket?.send(jsonStr) != true) outbox.add(jsonStr)
            } catch (e: Exception) {
                outbox.add(jsonStr)
            }
        } else {
            outbox.add(jsonStr)
            // Only DISCONNECTED or ERROR start a new connection. While CONNECTING, the queued
            // payload waits for the flush after the open.
            if (_connectionState.value != ChatConnectionState.CONNECTED && _connectionState.value != ChatConnectionState.CONNECTING) {
                connect()
            }
        }

        // Optimistically add to UI list
        val rawMsg = ChatMessage(
            id = msgId,
            userId = userId,
            username = curUsername,
            text = finalMarkdownText,
            isAdmin = _isAdmin.value,
            isMod = _isMod.value,
            timestamp = now,
            replyTo = replyTo
        )
        // Updated atomically, as incoming messages change the list from the socket's thread.
        _messages.update { current ->
            val listCopy = current.toMutableList()
            if (listCopy.none { it.id == msgId }) {
                listCopy.add(rawMsg)
            }
            listCopy
        }

        return true
    }

    /**
     * Goes through every sendMessage rule, so stickers count toward the rate and slow-mode limits
     * and can be refused as duplicates.
     */
    fun sendSticker(stickerId: String, replyTo: ReplyQuote? = null): Boolean {
        val text = "[sticker:$stickerId]"
        return sendMessage(text, replyTo)
    }

    fun sendGif(gifId: String, gifUrl: String, replyTo: ReplyQuote? = null): Boolean {
        // A blank URL is replaced by one built from the gif id.
        val renderedUrl = gifUrl.ifBlank { "https://media.giphy.com/media/$gifId/200w.gif" }
        val markdownText = "[gif:$gifId:$renderedUrl]"
        
        val payload = JSONObject().apply {
            put("type", "gif")
            put("id", gifId)
            put("url", renderedUrl)
            put("username", _username.value)
        }
        // This gif event is sent only while connected and is never queued. The chat message below
        // is checked separately and may be queued or refused after this event has already gone
        // out.
        sendJsonPayload(payload)
        
        return sendMessage(markdownText, replyTo)
    }

    // Admin/Mod Controls

    fun pinMessage(msgId: String, text: String, username: String) {
        // The admin methods below only send admin_action payloads through sendJsonPayload, so
        // nothing is sent when not connected, and none of them changes local state. Pins,
        // deletions, clears and role changes show up only when matching messages reach
        // handleIncomingJson.
        val payload = JSONObject().apply {
            put("type", "admin_action")
            put("action", "pin")
            put("msgId", msgId)
            put("text", text)
            put("data", JSONObject().apply {
                put("id", msgId)
                put("username", username)
                put("text", text)
                put("isAdmin", _isAdmin.value)
                put("isMod", _isMod.value)
                put("timestamp", System.currentTimeMillis())
            })
        }
        sendJsonPayload(payload)
    }

    /**
     * Unlike pinMessage, sends only the text, cut to 300 characters, with no msgId or data object.
     */
    fun pinCustomAnnouncement(announcement: String) {
        val payload = JSONObject().apply {
            put("type", "admin_action")
            put("action", "pin")
            put("text", announcement.take(300))
        }
        sendJsonPayload(payload)
    }

    fun unpinMessage() {
        val payload = JSONObject().apply {
            put("type", "admin_action")
            put("action", "unpin")
        }
        sendJsonPayload(payload)
    }

    /**
     * The target may be an id or a name and is passed unchanged. The duration is sent in minutes,
     * 5 by default.
     */
    fun timeoutUser(targetUserIdOrName: String, durationMinutes: Int = 5) {
        val payload = JSONObject().apply {
            put("type", "admin_action")
            put("action", "timeout")
            put("targetUserId", targetUserIdOrName)
            put("duration", durationMinutes)
        }
        sendJsonPayload(payload)
    }

    fun banUser(targetUserIdOrName: String) {
        val payload = JSONObject().apply {
            put("type", "admin_action")
            put("action", "ban")
            put("targetUserId", targetUserIdOrName)
        }
        sendJsonPayload(payload)
    }

    fun unbanUser(targetUserIdOrName: String) {
        val payload = JSONObject().apply {
            put("type", "admin_action")
            put("action", "unban")
            put("targetUserId", targetUserIdOrName)
        }
        sendJsonPayload(payload)
    }

    fun deleteMessage(msgId: String) {
        val payload = JSONObject().apply {
            put("type", "admin_action")
            put("action", "delete")
            put("msgId", msgId)
        }
        sendJsonPayload(payload)
    }

    fun promoteToMod(targetUserIdOrName: String) {
        val payload = JSONObject().apply {
            put("type", "admin_action")
            put("action", "mod")
            put("targetUserId", targetUserIdOrName)
        }
        sendJsonPayload(payload)
    }

    fun demoteMod(targetUserIdOrName: String) {
        val payload = JSONObject().apply {
            put("type", "admin_action")
            put("action", "unmod")
            put("targetUserId", targetUserIdOrName)
        }
        sendJsonPayload(payload)
    }

    fun setSlowMode(seconds: Int) {
        val payload = JSONObject().apply {
            put("type", "admin_action")
            put("action", "slowmode")
            // Clamped to 0 through 60 seconds, so 90 sends 60 and -5 sends 0. The incoming
            // slowmode message is read in milliseconds.
            put("seconds", seconds.coerceIn(0, 60))
        }
        sendJsonPayload(payload)
    }

    fun clearChat() {
        val payload = JSONObject().apply {
            put("type", "admin_action")
            put("action", "clearchat")
        }
        sendJsonPayload(payload)
    }

    /**
     * Counts chars, not code points. An OTHER_SYMBOL char such as © adds 1, and each half of a
     * surrogate pair adds 1, so a pair-encoded emoji adds 2.
     */
    private fun countEmojis(str: String): Int {
        var count = 0
        for (i in 0 until str.length) {
            val charType = Character.getType(str[i])
            if (charType == Character.OTHER_SYMBOL.toInt() || charType == Character.SURROGATE.toInt()) {
                count++
            }
        }
        return count
    }

    /**
     * Called only from onOpen, 1600 ms after each open. A payload refused here stays at the head
     * of the queue until the next open.
     */
    private fun flushOutbox() {
        // Nothing is flushed unless connected. The queue is drained oldest first, and if a send
        // throws or is refused, that payload goes back to the head so the order is kept.
        if (_connectionState.value != ChatConnectionState.CONNECTED) return
        while (outbox.isNotEmpty()) {
            val payloadStr = outbox.removeAt(0)
            val sent = try {
                activeWebSocket?.send(payloadStr) == true
            } catch (e: Exception) {
                false
            }
            if (!sent) {
                outbox.add(0, payloadStr)
                return
            }
        }
    }

    /**
     * When the state is not CONNECTED, or when send returns false or throws, the payload is
     * dropped without any notice; unlike sendMessage, nothing is queued.
     */
    private fun sendJsonPayload(json: JSONObject) {
        if (_connectionState.value == ChatConnectionState.CONNECTED) {
            try {
                activeWebSocket?.send(json.toString())
            } catch (e: Exception) {}
        }
    }
}
