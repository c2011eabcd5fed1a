/*
 * Defines ready-made composable content for a live chat screen: icons, role badges, menu and
 * button labels, hint texts and empty dialog slots. Each value is a top-level lambda that is
 * created once, so every caller shares the same instance. The values hold no state and need no
 * call order. Plain `() -> Unit` values can go into any composable slot. The `RowScope.() -> Unit`
 * values can only be invoked where a RowScope receiver exists, such as a Material `Button` content
 * slot, and they lay their children out horizontally.
 */
package com.example.features.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This uses the same Close icon as dismissIcon but at 60% white alpha, so it draws dimmer and has
 * its own accessibility description.
 */
internal val dismissPinIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Dismiss Pin", modifier = Modifier.size(12.dp), tint = Color.White.copy(alpha = 0.6f))
}

internal val dismissIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Dismiss", modifier = Modifier.size(12.dp), tint = Color.White)
}

internal val cancelReplyIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Cancel reply", modifier = Modifier.size(13.dp), tint = ChatMuted)
}

/**
 * The padding makes the Row larger than the 14dp icon: 14 + 2×12 = 38dp wide and 14 + 2×8 = 30dp
 * tall.
 */
internal val sendRowLabel: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = "Send", modifier = Modifier.size(14.dp), tint = Color.White)
}
}

internal val clearSearchIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Clear search", modifier = Modifier.size(12.dp), tint = ChatMuted)
}

internal val closeGifPickerIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Close GIF Picker", modifier = Modifier.size(16.dp), tint = ChatMuted)
}

/**
 * The badge draws only white 8.5sp text with a little padding and no background of its own. It
 * differs from modBadge only in its text.
 */
internal val adminBadge: @Composable () -> Unit = {
    Text(text = "ADMIN", modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp), color = Color.White, fontSize = 8.5.sp, fontWeight = FontWeight.Black)
}

internal val modBadge: @Composable () -> Unit = {
    Text(text = "MOD", modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp), color = Color.White, fontSize = 8.5.sp, fontWeight = FontWeight.Black)
}

/**
 * The Reply, Pin and Delete boxes share one layout, a centred 12dp icon. They differ only in the
 * image, the description and the tint.
 */
internal val replyBox: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
    Icon(imageVector = Icons.AutoMirrored.Filled.Reply, contentDescription = "Reply", modifier = Modifier.size(12.dp), tint = ChatAccent)
}
}

internal val pinMessageBox: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
    Icon(imageVector = Icons.Filled.PushPin, contentDescription = "Pin Message", modifier = Modifier.size(12.dp), tint = ChatGold)
}
}

internal val deleteMessageBox: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
    // This literal color also appears twice in deleteMessageLabel, so a change to the delete color
    // has to be made in all three places.
    Icon(imageVector = Icons.Filled.Delete, contentDescription = "Delete Message", modifier = Modifier.size(12.dp), tint = Color(0xFFF87171))
}
}

/**
 * This value shows a single text with no icon and no color, so the text color comes from the
 * surrounding content color.
 */
internal val randomNameLabel: @Composable RowScope.() -> Unit = {
    Text(text = "🎲 Random Name", fontSize = 12.sp)
}

/**
 * The icon has a null description because the Text beside it already names the action, so screen
 * readers announce the label only once.
 */
internal val replyToMessageLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.Reply, contentDescription = null, modifier = Modifier.size(14.dp), tint = ChatAccent)
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Reply to Message", color = ChatText, fontSize = 12.sp)
}

/**
 * Both the icon and the text use ChatGold, while replyToMessageLabel tints only its icon.
 */
internal val pinMessageToRoomLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.PushPin, contentDescription = null, modifier = Modifier.size(14.dp), tint = ChatGold)
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Pin Message to Room", color = ChatGold, fontSize = 12.sp)
}

internal val deleteMessageLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.Delete, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xFFF87171))
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Delete Message", color = Color(0xFFF87171), fontSize = 12.sp)
}

/**
 * The 5m, 15m and 1h labels carry text only. The durations they stand for are decided wherever
 * they are used.
 */
internal val fiveMinutesLabel: @Composable RowScope.() -> Unit = {
    Text(text = "5m", fontSize = 11.sp)
}

internal val fifteenMinutesLabel: @Composable RowScope.() -> Unit = {
    Text(text = "15m", fontSize = 11.sp)
}

internal val oneHourLabel: @Composable RowScope.() -> Unit = {
    Text(text = "1h", fontSize = 11.sp)
}

internal val promoteToModeratorLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Promote to Moderator", fontSize = 12.sp)
}

internal val demoteModeratorLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Demote Moderator", fontSize = 12.sp)
}

/**
 * This value is a non-null slot that emits no UI, for a parameter that needs a composable but
 * should show nothing.
 */
internal val emptyDialogSlot: @Composable () -> Unit = { }

/**
 * This label sets only the color, ChatMuted, and takes its font size from the surrounding text
 * style.
 */
internal val dialogCloseLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Close", color = ChatMuted)
}

/**
 * The hint text uses the muted color at 11.5sp, the same size as the other admin-panel labels that
 * follow.
 */
internal val announcementPlaceholder: @Composable () -> Unit = {
    Text(text = "Announcement text...", color = ChatMuted, fontSize = 11.5.sp)
}

internal val pinNoticeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Pin Notice", fontSize = 11.5.sp)
}

internal val unpinActiveLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Unpin Active", fontSize = 11.5.sp)
}

/**
 * The white icon and white text assume a colored container behind them, because this value draws
 * no background itself.
 */
internal val clearChatRoomLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.Delete, contentDescription = null, modifier = Modifier.size(13.dp), tint = Color.White)
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Clear Entire Chat Room", color = Color.White, fontSize = 11.5.sp)
}

internal val usernameOrIpPlaceholder: @Composable () -> Unit = {
    Text(text = "Username or IP", color = ChatMuted, fontSize = 11.5.sp)
}

internal val unbanLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Unban", fontSize = 11.5.sp)
}

/**
 * This value is identical to emptyDialogSlot but is a separate instance.
 */
internal val secondEmptyDialogSlot: @Composable () -> Unit = { }

/**
 * This label matches dialogCloseLabel exactly and is kept as its own value.
 */
internal val secondDialogCloseLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Close", color = ChatMuted)
}
