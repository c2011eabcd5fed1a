package com.example.features.player

import androidx.compose.runtime.MutableState
import com.example.core.chat.ChatMessage
import com.example.core.chat.LiveChatManager
import com.example.core.chat.ReplyQuote

// The click handlers LiveChatItemContent builds for each message row.
internal fun replyAction(message: ChatMessage, activeReplyTo: MutableState<ReplyQuote?>): () -> Unit =
    SetReplyQuoteClick(message, activeReplyTo)

internal fun deleteAction(chatManager: LiveChatManager, message: ChatMessage): () -> Unit =
    DeleteMessageClick(chatManager, message)

internal fun pinAction(chatManager: LiveChatManager, message: ChatMessage): () -> Unit =
    PinMessageClick(chatManager, message)

internal fun moderationAction(
    hasModPrivilege: Boolean,
    message: ChatMessage,
    selectedMessageForModeration: MutableState<ChatMessage?>,
    activeReplyTo: MutableState<ReplyQuote?>
): () -> Unit = ReplyOrModerateClick(hasModPrivilege, message, selectedMessageForModeration, activeReplyTo)
