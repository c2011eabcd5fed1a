/*
 * Click handler that always starts a reply. It stores a quote holding the message's id, its
 * username and its text cut to the first 60 characters.
 */
package com.example.features.player

import androidx.compose.runtime.MutableState
import com.example.core.chat.ChatMessage
import com.example.core.chat.ReplyQuote

internal class SetReplyQuoteClick(
    private val message: ChatMessage,
    private val activeReplyTo: MutableState<ReplyQuote?>
) : Function0<Unit> {
    override fun invoke() {
        activeReplyTo.value = ReplyQuote(
            message.id,
            message.username,
            message.text.take(60)
        )
    }
}
