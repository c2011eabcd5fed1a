/*
 * Maps a chat list index to its item's content type through the wrapped function.
 */
package com.example.features.player

class LiveChatItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
