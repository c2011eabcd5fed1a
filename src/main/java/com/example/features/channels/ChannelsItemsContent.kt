/*
 * Draws the grid cell at an index as a ChannelCard for that channel, passing taps on to the click
 * callback with that channel.
 */
package com.example.features.channels

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.core.model.Channel

class ChannelsItemsContent(
    private val items: List<Channel>,
    private val onChannelClick: (Channel) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Index must lie within items, or this throws.
        val channel = items[index]
        ChannelCard(
            channel = channel,
            onClick = remember(onChannelClick, channel) { { onChannelClick(channel) } }
        )
    }
}
