package com.example.core.model

import com.example.core.crypto.StreamUrlResolver
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Represents a live TV channel.
 *
 * Field mapping:
 *   { "id", "channel_name", "url", "type", "logo", "kid"?, "key"? }
 */
@JsonClass(generateAdapter = true)
data class Channel(
    @Json(name = "id") val id: String = "",
    @Json(name = "channel_name") val channelName: String = "",
    @Json(name = "url") val rawUrl: String = "",
    @Json(name = "type") val type: String = "mpd",
    @Json(name = "logo") val logo: String? = null,
    @Json(name = "kid") val kid: String? = null,
    @Json(name = "key") val key: String? = null
) {
    /**
     * Returns the resolved stream URL string.
     */
    fun getResolvedUrl(): String = StreamUrlResolver.resolve(rawUrl)

    /**
     * Returns true if both a DRM key id and key are present.
     */
    fun isDrmProtected(): Boolean = !kid.isNullOrBlank() && !key.isNullOrBlank()

    /**
     * Returns a human-friendly type label for the UI.
     */
    fun getDisplayType(): String {
        // Matching trims and ignores case, so " HLS " shows as "HLS" and "mpd" or "dash" show as
        // "DASH". An unknown type is shown uppercased but untrimmed, and a blank type shows as
        // blank.
        return when (type.lowercase().trim()) {
            "hls" -> "HLS"
            "dash", "mpd" -> "DASH"
            "embed", "iframe" -> "Web Player"
            else -> type.uppercase()
        }
    }

    /**
     * Converts this Channel into a Match object.
     */
    fun toMatch(): Match = Match(
        matchId = "chan_$id",
        category = "24/7 Live TV Channels",
        tournament = channelName.ifBlank { "Channel $id" },
        team1Logo = logo ?: "",
        team1Name = "Live Sports",
        team2Logo = logo ?: "",
        team2Name = "",
        statusCheck = "live"
    )

    /**
     * Builds a synthetic StreamServer for this channel.
     */
    fun toStreamServer(): StreamServer = StreamServer(
        id = "chan_srv_$id",
        rawUrl = rawUrl,
        type = type,
        serverName = channelName.ifBlank { "Channel $id" } + " (${getDisplayType()})",
        matchId = "chan_$id",
        kid = kid,
        key = key
    )
}
