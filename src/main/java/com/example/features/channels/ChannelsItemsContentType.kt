/*
 * Maps a grid index to the content type that the given function picks for the channel at that
 * index.
 */
package com.example.features.channels

import com.example.core.model.Channel

class ChannelsItemsContentType(
    private val contentType: (item: Channel) -> Any?,
    private val items: List<Channel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
