/*
 * Holds one entry of a video quality list: group and track indices defaulting to -1, pixel size
 * defaulting to 0, and an isAuto flag.
 */
package com.example.player

data class VideoTrackOption(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val groupIndex: Int = -1,
    val trackIndex: Int = -1,
    val width: Int = 0,
    val height: Int = 0,
    val isAuto: Boolean = false
)
