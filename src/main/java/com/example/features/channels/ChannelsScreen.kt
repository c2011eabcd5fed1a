package com.example.features.channels

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.core.data.ResourceState
import com.example.core.model.Channel
import com.example.ui.theme.HelyBgDark
import com.example.ui.theme.HelyCardDark
import com.example.ui.theme.HelyLiveRed
import com.example.ui.theme.HelyOrangeAccent
import com.example.ui.theme.HelyPrimaryBlue
import com.example.ui.theme.HelyTextSecondary

/** The 24/7 channel grid with a search field over channel name and type. */
@Composable
fun ChannelsScreen(
    state: ResourceState<List<Channel>>,
    onChannelClick: (Channel) -> Unit,
    onRefresh: () -> Unit
) {
    // An error with a cached list still shows that list.
    @Suppress("UNCHECKED_CAST")
    val channels: List<Channel>? = when (state) {
        is ResourceState.Success -> state.data
        is ResourceState.Error -> state.cachedData as? List<Channel>
        else -> null
    }
    Box(modifier = Modifier.fillMaxSize().background(HelyBgDark), contentAlignment = Alignment.Center) {
        when {
            channels != null -> ChannelsContent(channels, onChannelClick, onRefresh)
            state is ResourceState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(24.dp)) {
                Text("Could not load channels", color = Color.White, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(6.dp))
                Text(state.message, color = HelyTextSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(14.dp))
                Button(onClick = onRefresh, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF14B8A6))) {
                    Text("Refresh")
                }
            }
            else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = Color(0xFF14B8A6))
                Spacer(modifier = Modifier.height(12.dp))
                Text("Loading channels...", color = HelyTextSecondary)
            }
        }
    }
}

@Composable
private fun ChannelsContent(channels: List<Channel>, onChannelClick: (Channel) -> Unit, onRefresh: () -> Unit) {
    var query by remember { mutableStateOf("") }
    val filtered = remember(channels, query) {
        val q = query.trim()
        channels.filter {
            q.isEmpty() || it.channelName.contains(q, true) || it.type.contains(q, true) || it.getDisplayType().contains(q, true)
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f).testTag("channel_search"),
                singleLine = true,
                placeholder = ComposableSingletonsChannelsScreenKt.searchPlaceholder,
                leadingIcon = ComposableSingletonsChannelsScreenKt.searchIcon,
                trailingIcon = if (query.isNotEmpty()) {
                    { IconButton(onClick = { query = "" }, content = ComposableSingletonsChannelsScreenKt.clearSearchIcon) }
                } else null,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = HelyPrimaryBlue,
                    unfocusedBorderColor = Color(0xFF334155)
                )
            )
            IconButton(onClick = onRefresh, content = ComposableSingletonsChannelsScreenKt.refreshIcon)
        }
        if (filtered.isEmpty()) {
            Column(modifier = Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("No channels match \"$query\"", color = HelyTextSecondary)
                Spacer(modifier = Modifier.height(12.dp))
                Button(
                    onClick = { query = "" },
                    colors = ButtonDefaults.buttonColors(containerColor = HelyOrangeAccent),
                    content = ComposableSingletonsChannelsScreenKt.clearSearchLabel
                )
            }
        } else {
            val content = remember(filtered, onChannelClick) { ChannelsItemsContent(filtered, onChannelClick) }
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                modifier = Modifier.fillMaxSize().testTag("channels_grid"),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(
                    count = filtered.size,
                    key = ChannelsItemsKey({ it.id }, filtered),
                    span = ChannelsItemsSpan({ _, _ -> GridItemSpan(1) }, filtered),
                    contentType = ChannelsItemsContentType(ChannelsItemsNoContentType(), filtered)
                ) { index -> content(this, index) }
                item(key = "ad_channels_bottom", span = { GridItemSpan(maxLineSpan) }) {
                    ComposableSingletonsChannelsScreenKt.rectangleBannerItem(this)
                }
            }
        }
    }
}

/** One channel: logo (or the name's initials), name, type, the LIVE badge and a DRM mark. */
@Composable
fun ChannelCard(channel: Channel, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onClick() }.testTag("channel_card_${channel.id}"),
        shape = RoundedCornerShape(12.dp),
        color = HelyCardDark,
        border = BorderStroke(1.dp, Color(0xFF1E3A5F))
    ) {
        Column(modifier = Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier.size(56.dp).clip(CircleShape).background(Color(0xFF0F172A)),
                contentAlignment = Alignment.Center
            ) {
                if (!channel.logo.isNullOrBlank()) {
                    AsyncImage(model = channel.logo, contentDescription = channel.channelName, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                } else {
                    val initials = channel.channelName.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
                    Text(initials, color = HelyPrimaryBlue, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(channel.channelName, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(modifier = Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Surface(shape = RoundedCornerShape(4.dp), color = HelyLiveRed.copy(alpha = 0.2f), content = ComposableSingletonsChannelsScreenKt.liveBadge)
                Text(channel.getDisplayType(), color = HelyTextSecondary, fontSize = 11.sp)
                if (channel.isDrmProtected()) {
                    Text("DRM", color = HelyOrangeAccent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
