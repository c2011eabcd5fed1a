/*
 * Gives each grid index the key computed from the channel at that index.
 */
package com.example.features.channels

import com.example.core.model.Channel

class ChannelsItemsKey(
    private val key: (item: Channel) -> Any,
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
