package com.example.core.chat

data class ChatMessage(
    val id: String,
    val userId: String? = null,
    val username: String,
    val text: String,
    val isAdmin: Boolean = false,
    val isMod: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
    val mentions: List<String> = emptyList(),
    val replyTo: ReplyQuote? = null
)

enum class ChatConnectionState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

/** The room's pinned notice; a plain string pin has no id and counts as the admin's. */
data class PinnedNotice(
    val id: String? = null,
    val username: String = "Admin",
    val text: String,
    val isAdmin: Boolean = true,
    val isMod: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)

data class ModLogEntry(
    val at: Long,
    val by: String,
    val action: String,
    val target: String = "",
    val reason: String = "",
    val msgId: String = "",
    val value: String = ""
)
