/*
 * Lays out a match page around one player composable. On a phone in landscape the player fills the
 * screen; otherwise it sits at 16:9 above the details. The chosen server index is kept per match
 * id. Both the server list and the player's switch callback change it, clearing any playback error
 * first. A security check runs at first composition, and while it reports anything an overlay
 * replaces the player until a recheck comes back empty. Orientation is handled by a sensor
 * listener rebuilt on each orientation change, a back handler that leaves landscape and records
 * when, and a restore effect that runs on leaving.
 */
package com.example.features.player

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.core.model.Match
import com.example.core.model.StreamServer
import com.example.core.security.PacketCaptureDetector
import com.example.core.util.StreamReportUtils
import com.example.core.util.TvUtils
import com.example.player.VideoPlayerView
import com.example.player.findActivity
import com.example.ui.components.TeamLogo
import com.example.ui.security.PacketCaptureWarningOverlay
import com.example.ui.theme.HelyBgDark
import com.example.ui.theme.HelyCardDark
import com.example.ui.theme.HelyLiveRed
import com.example.ui.theme.HelyOrangeAccent
import com.example.ui.theme.HelyPrimaryBlue
import com.example.ui.theme.HelyTextSecondary

/**
 * The match page: the player on the chosen server (the first by default), teams and status,
 * favourite and reminder controls, the server list, the stream report and the live chat.
 */
@Composable
fun MatchDetailScreen(
    match: Match,
    streams: List<StreamServer>,
    isFavorited: Boolean,
    isScheduled: Boolean,
    onToggleFavorite: () -> Unit,
    onSchedule: (Int) -> Unit,
    onCancelSchedule: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // May be null. The orientation request below uses a safe call.
    val activity = remember(context) { context.findActivity() }
    val isTv = remember(context) { TvUtils.isTvDevice(context) }
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Shared with the orientation listener. The back handler stores the time of each manual exit
    // from landscape here; 0 means none yet.
    val lastManualExitTime = remember { mutableLongStateOf(0L) }
    // Keyed on stableId, so opening another match starts at the first server, while recomposition
    // of the same match keeps the choice.
    var selectedIndex by remember(match.stableId) { mutableIntStateOf(0) }
    // Example: with three servers and index 2, if the list shrinks to two, the first server plays
    // while selectedIndex stays 2. The value is null only when there are no streams.
    val server = streams.getOrNull(selectedIndex) ?: streams.firstOrNull()
    // Passed to the player so it can set an error. Switching servers clears it, and the report
    // reads it.
    val playbackError = remember { mutableStateOf<String?>(null) }
    // Checked once, at first composition. Later checks come only from the overlay's button.
    var threats by remember { mutableStateOf(PacketCaptureDetector.checkSecurityThreats(context)) }

    // The sensor listener follows the current orientation; leaving the page restores portrait.
    val orientationListener = remember(isLandscape) {
        // Rebuilt with the new orientation each time isLandscape flips. The DisposableEffect keyed
        // on it disables the old listener before enabling the new one.
        MatchDetailOrientationListener(context, isTv, isLandscape, activity, lastManualExitTime)
    }
    DisposableEffect(orientationListener) {
        // On TV the listener is never enabled, though disable still runs on dispose.
        if (!isTv) orientationListener.enable()
        onDispose { orientationListener.disable() }
    }
    // The Unit key means it is set up once and disposed only when the screen leaves. It keeps the
    // listener from the first composition.
    DisposableEffect(Unit) { OrientationRestoreEffect(isTv, orientationListener, activity) }
    // In landscape, back first leaves fullscreen; the sensor then waits before rotating again.
    BackHandler(enabled = isLandscape && !isTv) {
        // The time is stored before the orientation request, so it is already set when the
        // listener next sees the sensor.
        lastManualExitTime.longValue = System.currentTimeMillis()
        activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    val switchServer = {
        playbackError.value = null
        if (streams.isNotEmpty()) selectedIndex = (streams.indexOf(server) + 1) % streams.size
    }

    // One lambda serves both layouts, so the choice between the overlay and the player is made in
    // one place.
    val player: @Composable (Modifier) -> Unit = { mod ->
        if (threats.isNotEmpty()) {
            PacketCaptureWarningOverlay(threats, onCheckAgain = { threats = PacketCaptureDetector.checkSecurityThreats(context) }, modifier = mod)
        } else {
            VideoPlayerView(match, server, playbackError, onBack, switchServer, mod)
        }
    }
    // The early return skips the details and LiveChatSection. Turning a phone to landscape removes
    // the chat from composition and drops its remembered state.
    if (isLandscape && !isTv) {
        player(Modifier.fillMaxSize())
        return
    }
    Column(modifier = Modifier.fillMaxSize().background(HelyBgDark).verticalScroll(rememberScrollState()).testTag("match_detail")) {
        player(Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(match.tournament, color = HelyTextSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                when {
                    // Live is checked first, then completed; anything else shows the start time.
                    match.isLive -> Box(modifier = Modifier.background(HelyLiveRed, RoundedCornerShape(4.dp))) { LiveBadgeRow() }
                    match.isCompleted -> MatchFinishedLabel()
                    else -> Text(match.formattedStartTime(), color = HelyPrimaryBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                IconButton(onClick = onToggleFavorite, modifier = Modifier.testTag("detail_favorite")) {
                    Icon(
                        if (isFavorited) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                        contentDescription = if (isFavorited) "Remove from favorites" else "Add to favorites",
                        tint = if (isFavorited) Color(0xFFEF4444) else HelyTextSecondary
                    )
                }
                // The reminder bell appears only for upcoming matches.
                if (match.isUpcoming) ReminderControl(isScheduled, onSchedule, onCancelSchedule)
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                TeamLogo(url = match.team1Logo, name = match.team1Name, modifier = Modifier.size(40.dp))
                Text(match.team1Name, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
                Text("VS", color = HelyTextSecondary, fontWeight = FontWeight.Bold)
                Text(match.team2Name, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(horizontal = 8.dp), textAlign = androidx.compose.ui.text.style.TextAlign.End)
                TeamLogo(url = match.team2Logo, name = match.team2Name, modifier = Modifier.size(40.dp))
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text("Servers", color = Color.White, fontWeight = FontWeight.Bold)
            // With no streams the notice shows and the loop below draws nothing.
            if (streams.isEmpty()) NoServersText()
            streams.forEachIndexed { index, s ->
                val selected = s == server
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable {
                        // Clears the error before switching, as switchServer does.
                        playbackError.value = null
                        selectedIndex = index
                    }.testTag("server_${s.id}"),
                    shape = RoundedCornerShape(8.dp),
                    color = if (selected) HelyOrangeAccent.copy(alpha = 0.2f) else HelyCardDark,
                    border = BorderStroke(1.dp, if (selected) HelyOrangeAccent else Color(0xFF1E3A5F))
                ) {
                    Row(modifier = Modifier.padding(10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(s.serverName, color = Color.White, fontSize = 13.sp)
                        Text(s.displayType + if (s.isDrmProtected) " · DRM" else "", color = HelyTextSecondary, fontSize = 11.sp)
                    }
                }
            }
            OutlinedButton(
                onClick = {
                    val report = StreamReportUtils.buildReport(context, match, server, "Stream not working", playbackError.value)
                    StreamReportUtils.sendReportToTelegram(context, report)
                },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            ) { TelegramReportContent() }
        }
        // Last in the scrolling column; reached only in portrait or on TV.
        LiveChatSection(match)
    }
}

@Composable
private fun ReminderControl(isScheduled: Boolean, onSchedule: (Int) -> Unit, onCancelSchedule: () -> Unit) {
    // When a reminder exists, tapping the bell cancels it at once. Otherwise it opens the menu of
    // lead times.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { if (isScheduled) onCancelSchedule() else open = true }, modifier = Modifier.testTag("detail_reminder")) {
            Icon(
                if (isScheduled) Icons.Filled.NotificationsActive else Icons.Outlined.NotificationsNone,
                contentDescription = if (isScheduled) "Cancel reminder" else "Set reminder",
                tint = if (isScheduled) HelyOrangeAccent else HelyTextSecondary
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The chosen number of minutes goes to onSchedule, and the menu closes first.
            listOf(5, 15, 30).forEach { mins ->
                DropdownMenuItem(text = { Text("$mins minutes before") }, onClick = {
                    open = false
                    onSchedule(mins)
                })
            }
        }
    }
}
