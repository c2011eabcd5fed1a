/*
 * Renders one lazy-list chat row: invoke takes the message at the given index and builds its
 * reply, delete, pin and click callbacks, then hands them to ChatMessageCard with the image loader
 * and moderation flag. The two MutableState holders come from the caller and are passed into the
 * reply and click callbacks.
 */
package com.example.features.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import coil.ImageLoader

import com.example.core.chat.ChatMessage
import com.example.core.chat.LiveChatManager
import com.example.core.chat.ReplyQuote

class LiveChatItemContent(
    private val items: List<ChatMessage>,
    private val imageLoader: ImageLoader,
    private val hasModPrivilege: Boolean,
    private val chatManager: LiveChatManager,
    private val activeReplyTo: MutableState<ReplyQuote?>,
    private val selectedMessageForModeration: MutableState<ChatMessage?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val msg = items[index]
        // Each callback is keyed on msg and its other inputs, so it is rebuilt only when those
        // change; the MutableState holders are not keys.
        val onReplyAction = remember(msg) { replyAction(msg, activeReplyTo) }
        val onDeleteAction = remember(chatManager, msg) { deleteAction(chatManager, msg) }
        val onPinAction = remember(chatManager, msg) { pinAction(chatManager, msg) }
        val onMessageClickAction = remember(hasModPrivilege, msg) { moderationAction(hasModPrivilege, msg, selectedMessageForModeration, activeReplyTo) }

        ChatMessageCard(
            msg,
            imageLoader,
            hasModPrivilege,
            onReplyAction,
            onDeleteAction,
            onPinAction,
            onMessageClickAction
        )
    }
}
