/*
 * Holds the id, username and text of a quoted chat message.
 */
package com.example.core.chat

data class ReplyQuote(
    val id: String,
    val username: String,
    val text: String
)
