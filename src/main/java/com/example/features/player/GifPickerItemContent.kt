/*
 * Draws one cell of a lazy GIF grid from a shared, untyped item list. The invoke operator looks up
 * the item at the given index and treats it as a GiphyItem. It draws a bordered surface of fixed
 * height that loads the item's preview URL through the supplied Coil ImageLoader. Tapping the
 * surface hands that item to the selection callback.
 */
package com.example.features.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.core.chat.giphy.GiphyItem

/** Grid cell for one GIF: a clickable thumbnail that reports the picked item. */
class GifPickerItemContent(
    private val items: List<Any?>,
    private val onGifSelected: (GiphyItem) -> Unit,
    private val imageLoader: ImageLoader
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // Every index the grid asks for must point at a GiphyItem, because this cast is unchecked.
        val item = items[index] as GiphyItem
        val shape = RoundedCornerShape(6.dp)
        val border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
        val surfaceModifier = Modifier.height(76.dp)
        // The lambda is remembered per callback and item, so recompositions reuse one click
        // handler until either of them changes.
        val onClick = remember(onGifSelected, item) { { onGifSelected(item) } }
        // The test tag joins a fixed prefix with the item id, so UI tests can find a given GIF
        // cell.
        Surface(
            modifier = surfaceModifier
                .clickable(onClick = onClick)
                .testTag("gif_item_" + item.id),
            shape = shape,
            border = border,
            color = ChatInputBg,
            content = {
                val localContext = LocalContext.current
                val request = ImageRequest.Builder(localContext)
                    .data(item.previewUrl)
                    .crossfade(true)
                    .build()
                AsyncImage(
                    model = request,
                    contentDescription = item.title,
                    imageLoader = imageLoader,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        )
    }
}
