/*
 * Releases the given ExoPlayer when the Compose effect is disposed and clears the shared state, so
 * nothing keeps a released player.
 */
package com.example.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDisposableEffect(
    private val player: ExoPlayer,
    private val exoPlayerState: MutableState<ExoPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
        exoPlayerState.value = null
    }
}
