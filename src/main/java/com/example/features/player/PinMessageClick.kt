/*
 * Click handler that asks the chat manager to pin the captured message, passing its id, text and
 * username.
 */
package com.example.features.player

import com.example.core.chat.ChatMessage
import com.example.core.chat.LiveChatManager

internal class PinMessageClick(
    private val chatManager: LiveChatManager,
    private val message: ChatMessage
) : Function0<Unit> {
    override fun invoke() {
        chatManager.pinMessage(
            message.id,
            message.text,
            message.username
        )
    }
}
