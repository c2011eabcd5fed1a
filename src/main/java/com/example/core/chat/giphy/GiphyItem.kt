/*
 * Carries one GIF's id, title, and preview and full-size image URLs.
 */
package com.example.core.chat.giphy

data class GiphyItem(
    val id: String,
    val title: String,
    val previewUrl: String,
    val fullUrl: String
)
