/*
 * Click handler whose branch is fixed by the moderator flag it was built with. It writes into one
 * of two shared Compose states, and whatever reads those states reacts.
 */
package com.example.features.player

import androidx.compose.runtime.MutableState
import com.example.core.chat.ChatMessage
import com.example.core.chat.ReplyQuote

/** Moderators open the moderation sheet for the message; everyone else starts a reply to it. */
internal class ReplyOrModerateClick(
    private val hasModPrivilege: Boolean,
    private val message: ChatMessage,
    private val selectedMessageForModeration: MutableState<ChatMessage?>,
    private val activeReplyTo: MutableState<ReplyQuote?>
) : Function0<Unit> {
    override fun invoke() {
        if (hasModPrivilege) {
            selectedMessageForModeration.value = message
        } else {
            // The quoted text keeps only its first 60 characters, and shorter text stays whole.
            activeReplyTo.value = ReplyQuote(
                message.id,
                message.username,
                message.text.take(60)
            )
        }
    }
}
