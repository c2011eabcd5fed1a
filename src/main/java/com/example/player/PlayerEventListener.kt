/*
 * Turns Media3 player callbacks into three Compose states: buffering, error text and playing.
 * Entering buffering or ready and starting to play clear any error. onPlayerError builds a
 * two-line message, a title and then a newline and a hint. It checks for network failure first,
 * then the HTTP response code of the cause, then grouped parse and DRM error codes.
 */
package com.example.player

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource

import com.example.core.util.NetworkUtils

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class PlayerEventListener(
    private val isBufferingState: MutableState<Boolean>,
    private val playbackErrorState: MutableState<String?>,
    private val isPlayingState: MutableState<Boolean>,
    private val context: Context
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_BUFFERING -> {
                isBufferingState.value = true
                playbackErrorState.value = null
            }
            Player.STATE_READY -> {
                isBufferingState.value = false
                playbackErrorState.value = null
            }
            // ENDED and IDLE only stop the spinner and leave playbackErrorState as it is, so a
            // message set by onPlayerError stays when the player settles into these states.
            Player.STATE_ENDED -> {
                isBufferingState.value = false
            }
            Player.STATE_IDLE -> {
                isBufferingState.value = false
            }
        }
    }

    /**
     * Actual playback means the stream is neither buffering nor failing, so both flags are reset.
     * A false value only updates isPlayingState.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
        if (isPlaying) {
            playbackErrorState.value = null
            isBufferingState.value = false
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        isBufferingState.value = false
        // Connectivity is sampled when the error arrives, not when playback started.
        val isConnected = NetworkUtils.isNetworkAvailable(context)
        val cause = error.cause
        // A network failure is recognised either by the exception type of the cause or by one of
        // the two network error codes. Either one is enough.
        val isNetworkException = cause is UnknownHostException ||
                cause is ConnectException ||
                cause is SocketTimeoutException ||
                error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT

        // The offline check wins over everything else. For example, a 404 that arrives while the
        // device has no network still shows the No Internet message.
        if (!isConnected || isNetworkException) {
            playbackErrorState.value = "No Internet Connection\nPlease check your Wi-Fi or mobile data network."
        } else {
            // The HTTP branch only applies when the cause is an InvalidResponseCodeException. Any
            // other cause falls through to the error-code table.
            when (cause) {
                is HttpDataSource.InvalidResponseCodeException -> {
                    val code = cause.responseCode
                    when {
                        code == 404 -> {
                            playbackErrorState.value = "Stream Offline (HTTP 404)\nThis broadcast has ended or the server is offline. Please switch server."
                        }
                        code == 403 -> {
                            playbackErrorState.value = "Access Restricted (HTTP 403)\nStream link has expired or requires authentication. Please switch server."
                        }
                        // This matches every status from 500 upward: 503 gives "Stream Server
                        // Error (HTTP 503)", while 401 falls to the generic else branch.
                        code >= 500 -> {
                            playbackErrorState.value = "Stream Server Error (HTTP $code)\nThe stream host is experiencing downtime. Please switch server."
                        }
                        else -> {
                            playbackErrorState.value = "Stream Error (HTTP $code)\nUnable to connect to broadcast stream. Switch to another server."
                        }
                    }
                }
                else -> {
                    when (error.errorCode) {
                        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
                        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> {
                            playbackErrorState.value = "Stream Format Unsupported\nThe stream source format is invalid or incompatible. Please switch server."
                        }
                        PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED,
                        PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED,
                        PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED -> {
                            playbackErrorState.value = "Stream Protection Error\nUnable to verify stream DRM license key. Please switch server."
                        }
                        else -> {
                            // errorCodeName puts the code's name into the message, so unrecognised
                            // failures can still be told apart.
                            playbackErrorState.value = "Stream Connection Error (${error.errorCodeName})\nConnection to broadcaster failed. Please retry or switch server."
                        }
                    }
                }
            }
        }
    }
}
