/*
 * Builds the live chat panel shown under a match's player. LiveChatSection remembers one chat
 * manager and one image loader, and collects the manager's flows: server list, connection, counts,
 * notices, messages, name and roles. It turns them into a header, dismissable banners, a message
 * list, a reply strip, an optional GIF grid and an input row. Draft text, the reply quote, the
 * message picked for moderation and which dialog is open are local remembered state. Sends,
 * moderation and admin commands go through the manager. The nickname, moderation and admin dialogs
 * are private helpers, composed after the main column.
 */
package com.example.features.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import com.example.core.chat.ChatConnectionState
import com.example.core.chat.ChatMessage
import com.example.core.chat.LiveChatManager
import com.example.core.chat.PinnedNotice
import com.example.core.chat.ReplyQuote
import com.example.core.chat.giphy.GiphyItem
import com.example.core.chat.giphy.GiphyService
import com.example.core.model.Match
import kotlinx.coroutines.delay

/** The match's live chat room: one LiveChatManager for the page, disconnected when it leaves. */
@Composable
fun LiveChatSection(match: Match, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember has no key, so this manager lasts as long as the section does. A new match does not
    // rebuild it; updateMatch below hands the match over instead. Only the application context is
    // passed in.
    val chatManager = remember { LiveChatManager(context.applicationContext, match) }
    // One loader is shared by the message rows and the GIF picker.
    val imageLoader = remember { ImageLoader(context.applicationContext) }
    val servers by chatManager.chatServers.collectAsState()
    val selectedServer by chatManager.selectedServerName.collectAsState()
    val connection by chatManager.connectionState.collectAsState()
    val online by chatManager.onlineCount.collectAsState()
    val pinned by chatManager.pinnedNotice.collectAsState()
    val notice by chatManager.systemNotice.collectAsState()
    val messages by chatManager.messages.collectAsState()
    val username by chatManager.username.collectAsState()
    val isAdmin by chatManager.isAdmin.collectAsState()
    val isMod by chatManager.isMod.collectAsState()
    // Either role is enough for the row content. The header's Admin button and the promote and
    // demote actions check isAdmin alone.
    val hasModPrivilege = isAdmin || isMod

    // These two stay MutableState objects rather than delegated vars because they are handed to
    // LiveChatItemContent and ModerationDialog, which read and write them.
    val activeReplyTo = remember { mutableStateOf<ReplyQuote?>(null) }
    val selectedForModeration = remember { mutableStateOf<ChatMessage?>(null) }
    var input by remember { mutableStateOf("") }
    // Holds the pin the user closed. The pin banner hides only while the current pin equals this
    // value, so a pin that differs shows again.
    var hiddenPin by remember { mutableStateOf<PinnedNotice?>(null) }
    var showGifPicker by remember { mutableStateOf(false) }
    var showNicknameDialog by remember { mutableStateOf(false) }
    var showAdminPanel by remember { mutableStateOf(false) }
    var showServerMenu by remember { mutableStateOf(false) }

    // Connects to the remote server list as soon as it replaces the built-in defaults; the defaults
    // are tried only when no list has come after a few seconds.
    val defaultServers = remember { chatManager.chatServers.value }
    // Records the list that connect was last called for, so a later run with an equal list does
    // nothing.
    val connectedTo = remember { mutableStateOf<Map<String, String>?>(null) }
    LaunchedEffect(servers) {
        // Example: at start servers equals the snapshot, so this run waits 5 seconds. If a new
        // list arrives after 2 seconds, the key changes and Compose cancels this run. The new run
        // skips the wait and connects at once.
        if (servers == defaultServers) delay(5_000)
        // A list that came during the wait has its own run of this effect, and a list already
        // connected to is not connected to again.
        if (chatManager.chatServers.value == servers && connectedTo.value != servers) {
            connectedTo.value = servers
            chatManager.connect()
        }
    }
    // Runs at first composition too, with the same match the manager was built from, and again
    // whenever a different match is passed.
    LaunchedEffect(match) { chatManager.updateMatch(match) }
    // The key is the remembered manager, which never changes, so this effect is set up only once.
    DisposableEffect(chatManager) { ChatDisconnectEffect(chatManager) }

    Column(modifier = modifier.fillMaxWidth().background(Color(0xFF0B1220)).testTag("live_chat")) {
        Row(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only CONNECTED and CONNECTING get their own dot colour; every other state shares the
            // third.
            val dot = when (connection) {
                ChatConnectionState.CONNECTED -> Color(0xFF22C55E)
                ChatConnectionState.CONNECTING -> Color(0xFFF59E0B)
                else -> Color(0xFFEF4444)
            }
            Box(modifier = Modifier.size(8.dp).background(dot, CircleShape))
            Text(" Live Chat", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Text("  $online online", color = ChatMuted, fontSize = 11.sp, modifier = Modifier.testTag("chat_online"))
            Box(modifier = Modifier.weight(1f))
            Box {
                // Underscores in the server key show as spaces. The unchanged key is what
                // selectServer receives.
                TextButton(onClick = { showServerMenu = true }) { Text(selectedServer.replace("_", " "), color = ChatAccent, fontSize = 11.sp) }
                DropdownMenu(expanded = showServerMenu, onDismissRequest = { showServerMenu = false }) {
                    // Sorting keeps the menu order independent of the map's iteration order.
                    servers.keys.sorted().forEach { key ->
                        DropdownMenuItem(text = { Text(key.replace("_", " ")) }, onClick = {
                            showServerMenu = false
                            chatManager.selectServer(key)
                        })
                    }
                }
            }
            // Only admins get the panel button; moderators do not.
            if (isAdmin) TextButton(onClick = { showAdminPanel = true }) { Text("Admin", color = ChatGold, fontSize = 11.sp) }
        }
        pinned?.takeIf { it != hiddenPin }?.let { pin ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp).background(Color(0xFF3B2F00), RoundedCornerShape(6.dp)).padding(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("📌 @${pin.username}: ${pin.text}", color = ChatGold, fontSize = 12.sp, modifier = Modifier.weight(1f).testTag("chat_pinned"))
                // Closing the pin is local to this screen. The manager's pinnedNotice is left as
                // it is.
                IconButton(onClick = { hiddenPin = pin }, modifier = Modifier.size(24.dp), content = dismissPinIcon)
            }
        }
        notice?.let {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp).background(Color(0xFF1E293B), RoundedCornerShape(6.dp)).padding(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(it, color = ChatText, fontSize = 11.sp, modifier = Modifier.weight(1f).testTag("chat_notice"))
                // Unlike the pin, the system notice is cleared in the manager, so the banner goes
                // away because the collected value becomes null.
                IconButton(onClick = { chatManager.clearSystemNotice() }, modifier = Modifier.size(24.dp), content = dismissIcon)
            }
        }
        // One list value for the count, keys and rows, so a new list cannot meet old keys.
        val list = messages
        // The row content gets the same list snapshot, plus the reply and moderation states that
        // its rows may set.
        val itemContent = LiveChatItemContent(list, imageLoader, hasModPrivilege, chatManager, activeReplyTo, selectedForModeration)
        val listState = rememberLazyListState()
        // Keyed on size, so every added or removed message scrolls to the last row, while an edit
        // that keeps the size does not scroll. An empty list is skipped because the last index
        // would be -1.
        LaunchedEffect(list.size) { if (list.isNotEmpty()) listState.scrollToItem(list.size - 1) }
        // Keys come from message ids. LazyColumn needs each key to be unique, and the !! below
        // throws if chatKeys returns null for an index.
        val chatKeys = LiveChatItemsKey({ (it as ChatMessage).id }, list)
        // The fixed height lets the list scroll inside the page's own scrolling column.
        LazyColumn(state = listState, modifier = Modifier.fillMaxWidth().height(260.dp).testTag("chat_messages")) {
            items(
                count = list.size,
                key = { chatKeys(it)!! },
                contentType = LiveChatItemsContentType(LiveChatItemsNoContentType, list)
            ) { index -> itemContent(this, index) }
        }
        // The strip shows while a quote is set. Its button clears the quote, so the next message
        // goes out without it.
        activeReplyTo.value?.let { quote ->
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Replying to @${quote.username}: ${quote.text}", color = ChatMuted, fontSize = 11.sp, maxLines = 1, modifier = Modifier.weight(1f))
                IconButton(onClick = { activeReplyTo.value = null }, modifier = Modifier.size(24.dp), content = cancelReplyIcon)
            }
        }
        // The quote is read for sendGif before it is cleared. After that the picker closes, which
        // drops its search state.
        if (showGifPicker) GifPicker(imageLoader, onClose = { showGifPicker = false }) { gif ->
            chatManager.sendGif(gif.id, gif.fullUrl, activeReplyTo.value)
            activeReplyTo.value = null
            showGifPicker = false
        }
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The same button opens and closes the picker.
            TextButton(onClick = { showGifPicker = !showGifPicker }) { Text("GIF", color = ChatAccent, fontWeight = FontWeight.Bold) }
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f).testTag("chat_input"),
                placeholder = { Text("Chat as @$username", color = ChatMuted, fontSize = 12.sp) },
                singleLine = true
            )
            Button(
                onClick = {
                    // A command (such as /admin) needs no nickname; a chat message does.
                    if (!input.trim().startsWith("/") && !chatManager.isNicknameConfigured()) {
                        showNicknameDialog = true
                    } else if (chatManager.sendMessage(input, activeReplyTo.value)) {
                        input = ""
                        activeReplyTo.value = null
                    }
                },
                modifier = Modifier.padding(start = 6.dp).testTag("chat_send"),
                content = { sendRowLabel() }
            )
        }
    }

    // The dialog starts from the current username and closes itself once a nickname counts as
    // configured.
    if (showNicknameDialog) NicknameDialog(chatManager, username) { showNicknameDialog = false }
    // Any selected message opens the dialog. Closing it resets the selection to null.
    selectedForModeration.value?.let { ModerationDialog(chatManager, it, isAdmin, activeReplyTo) { selectedForModeration.value = null } }
    if (showAdminPanel) AdminPanelDialog(chatManager) { showAdminPanel = false }
}

/**
 * A search box over a three-column grid of results; tapping a cell hands its GiphyItem to
 * onGifSelected.
 */
@Composable
private fun GifPicker(imageLoader: ImageLoader, onClose: () -> Unit, onGifSelected: (GiphyItem) -> Unit) {
    // Remembered inside the picker, so the service and the query are dropped whenever the picker
    // closes, and a reopened picker starts empty.
    val giphy = remember { GiphyService() }
    var query by remember { mutableStateOf("") }
    // Elements are typed Any?, but the key lambda casts each one to GiphyItem, so the list must
    // hold only GiphyItem values.
    var gifs by remember { mutableStateOf<List<Any?>>(emptyList()) }
    // Every change to the query, including back to empty, starts a new search. The previous search
    // is cancelled when the key changes.
    LaunchedEffect(query) { gifs = giphy.search(query) }
    Column(modifier = Modifier.fillMaxWidth().padding(8.dp).background(ChatInputBg, RoundedCornerShape(8.dp)).padding(6.dp).testTag("gif_picker")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f).testTag("gif_search"),
                placeholder = { Text("Search GIFs", color = ChatMuted, fontSize = 12.sp) },
                trailingIcon = if (query.isNotEmpty()) { { IconButton(onClick = { query = "" }, content = clearSearchIcon) } } else null,
                singleLine = true
            )
            IconButton(onClick = onClose, content = closeGifPickerIcon)
        }
        // One snapshot feeds the count, the keys, the spans and the content, as in the message
        // list.
        val list = gifs
        val content = GifPickerItemContent(list, onGifSelected, imageLoader)
        val gifKeys = GifPickerItemsKey({ (it as GiphyItem).id }, list)
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            items(
                count = list.size,
                key = { gifKeys(it)!! },
                span = GifPickerItemsSpan({ _, _ -> GridItemSpan(1) }, list),
                contentType = GifPickerItemsContentType(GifPickerItemsNoContentType, list)
            ) { index -> content(this, index) }
        }
    }
}

@Composable
private fun NicknameDialog(chatManager: LiveChatManager, current: String, onClose: () -> Unit) {
    // With no remember key, later changes to the username do not overwrite what the user is
    // typing.
    var nick by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Choose your chat nickname") },
        text = {
            Column {
                OutlinedTextField(value = nick, onValueChange = { nick = it }, singleLine = true, modifier = Modifier.testTag("nick_input"))
                // The generated name only fills the field; nothing is saved until Save.
                TextButton(onClick = { nick = chatManager.generateRandomNickname() }, content = randomNameLabel)
            }
        },
        confirmButton = {
            Button(onClick = {
                chatManager.setUsername(nick)
                if (chatManager.isNicknameConfigured()) onClose()
            }) { Text("Save") }
        }
    )
}

/**
 * Every action closes the dialog after it runs. Promote and demote appear only for admins; reply,
 * pin, delete, timeouts and ban appear for anyone who opens it.
 */
@Composable
private fun ModerationDialog(
    chatManager: LiveChatManager,
    message: ChatMessage,
    isAdmin: Boolean,
    activeReplyTo: MutableState<ReplyQuote?>,
    onClose: () -> Unit
) {
    // Actions aim at the sender's userId when it has one, else at the username.
    val target = message.userId ?: message.username
    // Runs the action first, then closes, so the dialog's state is still in place while the action
    // runs.
    fun act(action: () -> Unit) { action(); onClose() }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("@${message.username}", color = Color.White, fontSize = 15.sp) },
        text = {
            Column {
                // replyAction, pinAction and deleteAction return the lambdas that act invokes.
                // Reply only sets the shared quote.
                TextButton(onClick = { act(replyAction(message, activeReplyTo)) }, content = replyToMessageLabel)
                TextButton(onClick = { act(pinAction(chatManager, message)) }, content = pinMessageToRoomLabel)
                TextButton(onClick = { act(deleteAction(chatManager, message)) }, content = deleteMessageLabel)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Timeout", color = ChatMuted, fontSize = 12.sp)
                    // The number is passed unchanged as timeoutUser's second argument.
                    TextButton(onClick = { act { chatManager.timeoutUser(target, 5) } }, content = fiveMinutesLabel)
                    TextButton(onClick = { act { chatManager.timeoutUser(target, 15) } }, content = fifteenMinutesLabel)
                    TextButton(onClick = { act { chatManager.timeoutUser(target, 60) } }, content = oneHourLabel)
                }
                // These buttons appear whatever the target's current role is.
                if (isAdmin) {
                    TextButton(onClick = { act { chatManager.promoteToMod(target) } }, content = promoteToModeratorLabel)
                    TextButton(onClick = { act { chatManager.demoteMod(target) } }, content = demoteModeratorLabel)
                }
                TextButton(onClick = { act { chatManager.banUser(target) } }) { Text("Ban User", color = Color(0xFFF87171), fontSize = 12.sp) }
            }
        },
        confirmButton = emptyDialogSlot,
        dismissButton = { TextButton(onClick = onClose, content = dialogCloseLabel) },
        containerColor = Color(0xFF1E2836)
    )
}

@Composable
private fun AdminPanelDialog(chatManager: LiveChatManager, onClose: () -> Unit) {
    // Collected directly from the manager, so the log and slow-mode value update while the panel
    // is open.
    val modLog by chatManager.modLog.collectAsState()
    val slowModeMs by chatManager.slowModeMs.collectAsState()
    var announcement by remember { mutableStateOf("") }
    var unbanTarget by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Admin Panel", color = ChatGold, fontSize = 16.sp) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(value = announcement, onValueChange = { announcement = it }, placeholder = announcementPlaceholder, modifier = Modifier.testTag("admin_announcement"))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Disabled for blank text. The field is not cleared after pinning.
                    Button(onClick = { chatManager.pinCustomAnnouncement(announcement) }, enabled = announcement.isNotBlank(), content = pinNoticeLabel)
                    Button(onClick = { chatManager.unpinMessage() }, content = unpinActiveLabel)
                }
                // Integer division, so 2,500 ms shows as "2s".
                Text("Slow mode: ${slowModeMs / 1000}s", color = ChatMuted, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Each button passes its number unchanged to setSlowMode; 0 is labelled Off.
                    listOf(0, 5, 10, 30).forEach { s ->
                        TextButton(onClick = { chatManager.setSlowMode(s) }) { Text(if (s == 0) "Off" else "${s}s", fontSize = 11.sp) }
                    }
                }
                Button(onClick = { chatManager.clearChat() }, content = clearChatRoomLabel)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(value = unbanTarget, onValueChange = { unbanTarget = it }, placeholder = usernameOrIpPlaceholder, modifier = Modifier.weight(1f), singleLine = true)
                    // The target is trimmed before unbanning. A blank or all-space field keeps the
                    // button disabled.
                    TextButton(onClick = { chatManager.unbanUser(unbanTarget.trim()) }, enabled = unbanTarget.isNotBlank(), content = unbanLabel)
                }
                Text("Mod log", color = ChatMuted, fontSize = 12.sp)
                LazyColumn(modifier = Modifier.heightIn(max = 140.dp)) {
                    // Rows are indexed without keys, so a changed log recomposes by position.
                    items(modLog.size) { i ->
                        val e = modLog[i]
                        // trim only drops spaces at the ends. Blank trailing fields leave no
                        // trailing space, but a blank middle field still leaves a double space.
                        Text("${e.by}: ${e.action} ${e.target} ${e.value}".trim(), color = ChatText, fontSize = 11.sp)
                    }
                }
            }
        },
        confirmButton = secondEmptyDialogSlot,
        dismissButton = { TextButton(onClick = onClose, content = secondDialogCloseLabel) },
        containerColor = Color(0xFF1E2836)
    )
}
