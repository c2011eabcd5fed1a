/*
 * Works out the span of the grid cell at an index by looking up its channel and handing it to the
 * given function.
 */
package com.example.features.channels

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.example.core.model.Channel

class ChannelsItemsSpan(
    private val span: (LazyGridItemSpanScope, item: Channel) -> GridItemSpan,
    private val items: List<Channel>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The scope passes through unchanged, so the function can read grid limits such as
        // maxLineSpan.
        return span(scope, items[index])
    }
}
