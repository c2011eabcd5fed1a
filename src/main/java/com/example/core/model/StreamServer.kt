/*
 * Models one playable stream server read from JSON, with a default for every field, and derives
 * the player mode, display label and DRM status from the type string and key fields.
 */
package com.example.core.model

import com.example.core.crypto.StreamUrlResolver
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StreamServer(
    @Json(name = "id") val id: String = "",
    @Json(name = "url") val rawUrl: String = "",
    @Json(name = "type") val type: String = "hls",
    @Json(name = "Server_Name") val serverName: String = "Server",
    @Json(name = "Match_ID") val matchId: String = "",
    @Json(name = "kid") val kid: String? = null,
    @Json(name = "key") val key: String? = null
) {
    /**
     * Computed on every read by passing rawUrl to StreamUrlResolver; the result is not stored.
     */
    val resolvedUrl: String
        get() = StreamUrlResolver.resolve(rawUrl)

    /**
     * True only when both kid and key hold non-blank text; a server with just one of them counts
     * as unprotected.
     */
    val isDrmProtected: Boolean
        get() = !kid.isNullOrBlank() && !key.isNullOrBlank()

    /**
     * Whether this stream should be played in a WebView (iframe) player.
     * Iframe types: iframe, nosandbox, no-sandbox, no_sandbox, embed.
     */
    val isIframeStream: Boolean
        get() {
            // Lowercasing and trimming first makes " IFRAME " match; every no-sandbox spelling
            // also counts as an iframe type.
            val t = type.lowercase().trim()
            return t == "iframe" || t == "nosandbox" || t == "no-sandbox" || t == "no_sandbox" || t == "embed"
        }

    /**
     * Whether this stream should be played in no-sandbox mode (direct WebView without restricted sandbox).
     */
    val isNoSandbox: Boolean
        get() {
            val t = type.lowercase().trim()
            return t == "nosandbox" || t == "no-sandbox" || t == "no_sandbox"
        }

    val displayType: String
        get() {
            val t = type.lowercase().trim()
            // Unrecognised types fall through to the untrimmed original text in upper case, so
            // "rtmp" is shown as "RTMP".
            return when (t) {
                "iframe" -> "Web Player"
                "embed" -> "Web Player"
                "no-sandbox", "no_sandbox", "nosandbox" -> "Web Player (Direct)"
                "hls" -> "HLS (Live)"
                "dash", "mpd" -> "DASH"
                else -> type.uppercase()
            }
        }
}
