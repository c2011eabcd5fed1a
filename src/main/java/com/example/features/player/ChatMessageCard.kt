package com.example.features.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import coil.ImageLoader
import coil.compose.AsyncImage
import com.example.core.chat.ChatMessage

private val GIF_MARKUP = Regex("^\\[gif:([^:\\]]*):(.+)]$")
private val STICKER_MARKUP = Regex("^\\[sticker:(.+)]$")
private val MENTION = Regex("@[A-Za-z0-9_]+")

/**
 * One chat message: name with its ADMIN/MOD badge, the quoted reply, and the body (a GIF image, a
 * sticker, or text with highlighted @mentions). A tap starts a reply, or for moderators opens the
 * moderation sheet; moderators also get pin and delete.
 */
@Composable
fun ChatMessageCard(
    message: ChatMessage,
    imageLoader: ImageLoader,
    hasModPrivilege: Boolean,
    onReply: () -> Unit,
    onDelete: () -> Unit,
    onPin: () -> Unit,
    onMessageClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onMessageClick() }
            .padding(horizontal = 10.dp, vertical = 5.dp)
            .testTag("chat_msg_${message.id}")
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(
                "@${message.username}",
                color = if (message.isAdmin) ChatGold else ChatAccent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            if (message.isAdmin || message.isMod) {
                Box(modifier = Modifier.background(if (message.isAdmin) Color(0xFFDC2626) else Color(0xFF0284C7), RoundedCornerShape(3.dp))) {
                    if (message.isAdmin) adminBadge() else modBadge()
                }
            }
            Box(modifier = Modifier.weight(1f))
            Box(modifier = Modifier.size(22.dp).clickable { onReply() }, contentAlignment = Alignment.Center) { replyBox() }
            if (hasModPrivilege) {
                Box(modifier = Modifier.size(22.dp).clickable { onPin() }, contentAlignment = Alignment.Center) { pinMessageBox() }
                Box(modifier = Modifier.size(22.dp).clickable { onDelete() }, contentAlignment = Alignment.Center) { deleteMessageBox() }
            }
        }
        message.replyTo?.let { quote ->
            Text(
                "↪ @${quote.username}: ${quote.text}",
                color = ChatMuted,
                fontSize = 11.sp,
                maxLines = 1,
                modifier = Modifier.padding(start = 6.dp, bottom = 2.dp)
            )
        }
        val gif = GIF_MARKUP.find(message.text)
        val sticker = STICKER_MARKUP.find(message.text)
        when {
            gif != null -> AsyncImage(
                model = gif.groupValues[2],
                contentDescription = "GIF",
                imageLoader = imageLoader,
                contentScale = ContentScale.Crop,
                modifier = Modifier.width(160.dp).height(110.dp).clip(RoundedCornerShape(8.dp)).testTag("chat_gif_${gif.groupValues[1]}")
            )
            sticker != null -> Text(
                "Sticker: ${sticker.groupValues[1]}",
                color = ChatText,
                fontSize = 13.sp,
                modifier = Modifier.background(ChatInputBg, RoundedCornerShape(8.dp)).padding(8.dp)
            )
            else -> Text(
                buildAnnotatedString {
                    var last = 0
                    for (m in MENTION.findAll(message.text)) {
                        append(message.text.substring(last, m.range.first))
                        withStyle(SpanStyle(color = ChatAccent, fontWeight = FontWeight.Bold)) { append(m.value) }
                        last = m.range.last + 1
                    }
                    append(message.text.substring(last))
                },
                color = ChatText,
                fontSize = 13.sp
            )
        }
    }
}
