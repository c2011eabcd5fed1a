/*
 * Click handler that, once invoked, asks the chat manager to delete the captured message by its
 * id.
 */
package com.example.features.player

import com.example.core.chat.ChatMessage
import com.example.core.chat.LiveChatManager

internal class DeleteMessageClick(
    private val chatManager: LiveChatManager,
    private val message: ChatMessage
) : Function0<Unit> {
    override fun invoke() {
        chatManager.deleteMessage(message.id)
    }
}
