/*
 * Disconnects the live chat manager when Compose disposes the effect that returned this result.
 */
package com.example.features.player

import androidx.compose.runtime.DisposableEffectResult

import com.example.core.chat.LiveChatManager

class ChatDisconnectEffect(private val chatManager: LiveChatManager) : DisposableEffectResult {
    override fun dispose() {
        chatManager.disconnect()
    }
}
