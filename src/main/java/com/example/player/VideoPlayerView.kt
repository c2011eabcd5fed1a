/*
 * Picks a player for one stream server: no server shows a message with a back button, iframe
 * servers play in a WebView through WebStreamPlayer, and every other server plays through
 * ExoPlayer in ExoStreamPlayer, using mediaItemFor and, for DRM servers, a ClearKey license built
 * by clearKeyResponse. isBuffering and playbackError are MutableState objects that the player code
 * and its listeners write and this composable reads. From them it draws the spinner and the error
 * panel. ExoStreamPlayer puts its player into the shared exoPlayer holder, and the quality dialog
 * reads it from there through videoTrackOptions and selectVideoTrack.
 */
package com.example.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Rational
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.core.model.Api26Constructors
import com.example.core.model.Match
import com.example.core.model.StreamServer
import com.example.core.util.StreamReportUtils
import com.example.core.util.TvUtils

/**
 * Only the size of this list is used here: the aspect button cycles an index 0 → 1 → 2 → 0 with
 * modulo 3, and ExoStreamPlayer maps 0, 1 and anything else to fit, stretch and zoom sizing.
 */
private val ASPECT_MODES = listOf("Fit", "Stretch", "Zoom")

/**
 * Plays one stream server: iframe types in a WebView, everything else (HLS, DASH, progressive,
 * ClearKey DRM) through ExoPlayer on the server's resolved URL. The error text comes from
 * PlayerEventListener or WebPlayerViewClient and is held in playbackError for the page's report.
 */
@Composable
fun VideoPlayerView(
    match: Match,
    server: StreamServer?,
    playbackError: MutableState<String?>,
    onBack: () -> Unit,
    onSwitchServer: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // findActivity can return null for a context with no Activity behind it, so the window flag,
    // picture-in-picture and window effect all go through safe calls.
    val activity = remember(context) { context.findActivity() }
    // Starts true so the spinner shows before the first player or page callback reports anything.
    val isBuffering = remember { mutableStateOf(true) }
    var showReport by remember { mutableStateOf(false) }
    var showQuality by remember { mutableStateOf(false) }
    var aspectMode by remember { mutableIntStateOf(0) }
    // Null until ExoStreamPlayer's effect builds a player; it stays null for iframe servers, so
    // the quality dialog never opens for them.
    val exoPlayer = remember { mutableStateOf<ExoPlayer?>(null) }

    // Keep the screen on while the player shows.
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The DisposableEffect block must return a DisposableEffectResult, and this call provides
        // it, so its dispose runs when activity changes or the player leaves composition.
        WindowFlagsDisposableEffect(activity)
    }

    // Box children stack in order, so the spinner, error panel and top bar draw over the player
    // surface.
    Box(modifier = modifier.background(Color.Black).testTag("video_player"), contentAlignment = Alignment.Center) {
        when {
            server == null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                noStreamIcon()
                Text("No stream available for this match", color = Color.White, modifier = Modifier.padding(8.dp))
                Button(onClick = onBack, content = backToMatchesContent)
            }
            // The non-null smart cast from the first branch lets server be used directly here and
            // below.
            server.isIframeStream -> WebStreamPlayer(server, isBuffering, playbackError)
            else -> ExoStreamPlayer(server, exoPlayer, isBuffering, playbackError, aspectMode)
        }
        // The spinner is hidden once an error is set, even if the player still reports buffering,
        // so it never sits on top of the error panel.
        if (server != null && isBuffering.value && playbackError.value == null) {
            CircularProgressIndicator(color = Color(0xFF14B8A6))
        }
        playbackError.value?.let { error ->
            Column(
                modifier = Modifier.fillMaxSize().background(Color(0xE6000000)).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // With limit 2 only the first newline splits. For example "Playback failed\nHTTP
                // 403\nretry" gives the headline "Playback failed" and the detail "HTTP
                // 403\nretry"; text with no newline gives a single line and no detail.
                val lines = error.split("\n", limit = 2)
                Text(lines[0], color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.testTag("player_error"))
                if (lines.size > 1) Text(lines[1], color = Color(0xFF94A3B8), fontSize = 12.sp, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = onSwitchServer,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF14B8A6)),
                        content = if (server?.isIframeStream == true) switchServerContentAlt else switchServerContent
                    )
                    OutlinedButton(onClick = onBack, content = backText)
                }
                TextButton(onClick = { showReport = true }, content = reportToTelegramOutlinedContent)
            }
        }
        Row(modifier = Modifier.align(Alignment.TopStart).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = if (server == null) backIconAlt2 else if (server.isIframeStream) backIconAlt else backIcon)
            Spacer(modifier = Modifier.weight(1f))
            if (server != null) {
                if (!server.isIframeStream) {
                    IconButton(onClick = { showQuality = true }, content = videoQualitySettingsIcon)
                    // Each tap moves the mode on by one and wraps. With three modes, index 2 plus
                    // 1 gives 3 % 3 = 0, back to the first.
                    IconButton(onClick = { aspectMode = (aspectMode + 1) % ASPECT_MODES.size }, content = aspectRatioIcon)
                }
                // Does nothing when no Activity was found; the call itself quietly ignores devices
                // or activities without picture-in-picture.
                IconButton(onClick = { activity?.enterPip() }, content = pictureInPictureIcon)
                IconButton(onClick = { openCastSettings(context) }, content = castIcon)
                IconButton(onClick = { showReport = true }, content = reportStreamIssueIcon)
            }
        }
    }

    // The report is built when the confirm button is clicked, so it includes whatever
    // playbackError holds at that moment. server may still be null here.
    if (showReport) {
        AlertDialog(
            onDismissRequest = { showReport = false },
            title = reportStreamRow,
            text = { Text("The report names this match, the server and the player's error, and opens Telegram to send it.", color = Color(0xFFCBD5E1)) },
            confirmButton = {
                Button(onClick = {
                    showReport = false
                    val report = StreamReportUtils.buildReport(context, match, server, "Stream not working", playbackError.value)
                    StreamReportUtils.sendReportToTelegram(context, report)
                }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF229ED9)), content = sendToTelegramContent)
            },
            dismissButton = { TextButton(onClick = { showReport = false }, content = cancelText) },
            containerColor = Color(0xFF1E2836)
        )
    }
    // The dialog needs both the flag and a player. If the flag is set while the holder is still
    // null, nothing shows until a player appears, and then the dialog opens.
    exoPlayer.value?.takeIf { showQuality }?.let { player ->
        val options = remember(player) { videoTrackOptions(player) }
        // options.first() is always the "auto" entry. This state leaves composition when the
        // dialog closes, so the radio selection starts at Auto each time the dialog opens.
        var selected by remember { mutableStateOf(options.first().id) }
        AlertDialog(
            onDismissRequest = { showQuality = false },
            icon = settingsIconOrange,
            title = videoQualityText,
            text = {
                Column {
                    options.forEach { option ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable {
                            selected = option.id
                            // The track choice is applied to the player at once; the Close button
                            // only hides the dialog.
                            selectVideoTrack(player, option)
                        }) {
                            RadioButton(selected = selected == option.id, onClick = null)
                            // For example a 720-line track at 2500 kbps reads "720p · 2500 kbps",
                            // and a track without a known bitrate shows only its title.
                            Text(option.title + (option.subtitle?.let { " · $it" } ?: ""), modifier = Modifier.padding(8.dp))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showQuality = false }, content = closeText) },
            containerColor = Color(0xFF1E2836)
        )
    }
}

/**
 * Creates one ExoPlayer per server inside a DisposableEffect keyed on the server. A new server
 * disposes the old effect and builds a fresh player, with a ClearKey DRM session manager when the
 * server is protected. The player is published through the shared holder. A SurfaceView sized by
 * aspectMode shows whichever player the holder currently holds.
 */
@Composable
private fun ExoStreamPlayer(
    server: StreamServer,
    exoPlayer: MutableState<ExoPlayer?>,
    isBuffering: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    aspectMode: Int
) {
    val context = LocalContext.current
    val isPlaying = remember { mutableStateOf(false) }
    DisposableEffect(server) {
        // Clears the previous server's error so the new attempt starts without the error panel.
        playbackError.value = null
        val sourceFactory = DefaultMediaSourceFactory(context)
        if (server.isDrmProtected) {
            // Both kid and key must be non-null whenever isDrmProtected is true, or the !! throws
            // here. LocalMediaDrmCallback answers every key request with the same fixed license
            // bytes, so no license server is contacted.
            val drm = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(LocalMediaDrmCallback(clearKeyResponse(server.kid!!, server.key!!).toByteArray()))
            // The provider lambda hands the same session manager to every media item this factory
            // creates.
            sourceFactory.setDrmSessionManagerProvider { drm }
        }
        val player = ExoPlayer.Builder(context).setMediaSourceFactory(sourceFactory).build()
        // The listener writes buffering, error and playing state into the shared MutableState
        // objects that VideoPlayerView reads.
        player.addListener(PlayerEventListener(isBuffering, playbackError, isPlaying, context))
        player.setMediaItem(mediaItemFor(server))
        player.prepare()
        // Playback starts by itself as soon as prepare has buffered enough; no play call is
        // needed.
        player.playWhenReady = true
        exoPlayer.value = player
        // Returns the effect's DisposableEffectResult, so its dispose runs for this player when
        // the server changes or the view leaves composition.
        ExoPlayerDisposableEffect(player, exoPlayer)
    }
    // Mode 0 is full width at 16:9; for example, 411 dp wide gives about 231 dp tall. Mode 1 fills
    // the box. Other modes fill the box and draw 1.33 times larger around the centre, without
    // changing the layout size.
    val sizing = when (aspectMode) {
        0 -> Modifier.fillMaxWidth().aspectRatio(16f / 9f)
        1 -> Modifier.fillMaxSize()
        else -> Modifier.fillMaxSize().graphicsLayer(scaleX = 1.33f, scaleY = 1.33f)
    }
    // The factory makes the SurfaceView once. The update lambda reads exoPlayer.value, so it runs
    // again when the holder changes and attaches the surface to the new player.
    AndroidView(
        factory = { SurfaceView(it) },
        update = { view -> exoPlayer.value?.setVideoSurfaceView(view) },
        modifier = sizing.testTag("exo_surface")
    )
}

/**
 * Shows an iframe server in a WebView that runs JavaScript and plays media without a user tap.
 * Page loading is reported through WebPlayerViewClient into the shared buffering and error states.
 * CustomViewChromeClient stores any fullscreen view the page asks for in customView, and this
 * composable then draws it over the WebView.
 */
@Composable
private fun WebStreamPlayer(server: StreamServer, isBuffering: MutableState<Boolean>, playbackError: MutableState<String?>) {
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() }
    val isTv = remember(context) { TvUtils.isTvDevice(context) }
    val customView = remember { mutableStateOf<View?>(null) }
    val customViewCallback = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    val url = server.resolvedUrl
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Lets embedded players start without a tap.
                settings.mediaPlaybackRequiresUserGesture = false
                webViewClient = WebPlayerViewClient(isBuffering, ctx, playbackError)
                webChromeClient = CustomViewChromeClient(activity, customView, customViewCallback, isTv)
                // "No sandbox" types load the page itself; iframe and embed types go inside a
                // sandboxed iframe page.
                if (server.isNoSandbox) {
                    loadUrl(url)
                } else {
                    // Using the stream URL as the base URL gives the wrapper page that URL's
                    // origin, instead of a blank origin, for whatever the iframe requests.
                    loadDataWithBaseURL(url, sandboxPage(url), "text/html", "UTF-8", null)
                }
                tag = url
            }
        },
        modifier = Modifier.fillMaxSize().testTag("web_player")
    )
    // Composed after the WebView, so a fullscreen video view from the page covers it completely
    // while it is set.
    customView.value?.let { view -> AndroidView(factory = { view }, modifier = Modifier.fillMaxSize()) }
}

/**
 * Builds a borderless, full-size iframe on a black page. The sandbox allows scripts, same-origin
 * access and presentation, and the allow list grants autoplay, fullscreen and encrypted media.
 */
private fun sandboxPage(url: String): String =
    "<html><body style=\"margin:0;background:#000\"><iframe src=\"$url\" style=\"border:0;width:100%;height:100%\" " +
        "sandbox=\"allow-scripts allow-same-origin allow-presentation\" allowfullscreen " +
        "allow=\"autoplay; fullscreen; encrypted-media\"></iframe></body></html>"

internal fun mediaItemFor(server: StreamServer): MediaItem {
    // The type is trimmed and lower-cased first, so " HLS " selects the M3U8 type. Unknown types
    // give a null MIME type, which leaves format detection to ExoPlayer from the URI.
    val mime = when (server.type.lowercase().trim()) {
        "hls", "m3u8" -> MimeTypes.APPLICATION_M3U8
        "dash", "mpd" -> MimeTypes.APPLICATION_MPD
        else -> null
    }
    val builder = MediaItem.Builder().setUri(server.resolvedUrl).setMimeType(mime)
    // The DRM configuration names only the ClearKey scheme, with no license URI; the keys come
    // from the session manager that ExoStreamPlayer installs.
    if (server.isDrmProtected) builder.setDrmConfiguration(MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID).build())
    return builder.build()
}

/** The ClearKey license for a kid/key pair given in hex (or already base64url). */
private fun clearKeyResponse(kid: String, key: String): String {
    // Dashes are removed so UUID-style ids count as hex. Even-length hex becomes bytes and then
    // unpadded base64url: "0a1B" gives bytes 0x0A 0x1B and then "Chs". Anything else is returned
    // trimmed but otherwise unchanged, dashes included.
    fun b64(v: String): String {
        val t = v.trim().replace("-", "")
        if (!t.matches(Regex("[0-9a-fA-F]+")) || t.length % 2 != 0) return v.trim()
        val bytes = ByteArray(t.length / 2) { t.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
    // Uses the ClearKey JSON Web Key set format: one symmetric ("oct") key with its id, for a
    // temporary session.
    return "{\"keys\":[{\"kty\":\"oct\",\"k\":\"${b64(key)}\",\"kid\":\"${b64(kid)}\"}],\"type\":\"temporary\"}"
}

/** "Auto" first, then each supported video track of the current stream. */
internal fun videoTrackOptions(player: ExoPlayer): List<VideoTrackOption> {
    val options = mutableListOf(VideoTrackOption(id = "auto", title = "Auto", isAuto = true))
    // g counts all track groups, audio and text included, so groupIndex is a position in
    // currentTracks.groups, and selectVideoTrack looks it up in the same list.
    player.currentTracks.groups.forEachIndexed { g, group ->
        if (group.type != C.TRACK_TYPE_VIDEO) return@forEachIndexed
        for (i in 0 until group.length) {
            if (!group.isTrackSupported(i)) continue
            val f = group.getTrackFormat(i)
            options += VideoTrackOption(
                id = "$g:$i",
                title = if (f.height > 0) "${f.height}p" else "Track ${i + 1}",
                subtitle = if (f.bitrate > 0) "${f.bitrate / 1000} kbps" else null,
                groupIndex = g,
                trackIndex = i,
                width = f.width,
                height = f.height
            )
        }
    }
    return options
}

/**
 * Starts from the player's current parameters, so settings for other track types are kept.
 */
private fun selectVideoTrack(player: ExoPlayer, option: VideoTrackOption) {
    val params = player.trackSelectionParameters.buildUpon()
    if (option.isAuto) {
        // Removing the video override hands the choice back to the player's adaptive selection.
        params.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
    } else {
        // If the track list has shrunk since the options were read, the index is out of range and
        // the call returns with nothing changed.
        val group = player.currentTracks.groups.getOrNull(option.groupIndex) ?: return
        // setOverrideForType replaces any earlier video override rather than adding to it.
        params.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, option.trackIndex))
    }
    // Assigning the new parameters makes the player pick tracks again straight away.
    player.trackSelectionParameters = params.build()
}

private fun Activity.enterPip() {
    // The picture-in-picture params builder only exists from API 26, so older devices do nothing
    // here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
            // The window ratio is always 16:9, whatever the aspect mode or the stream's own size.
            enterPictureInPictureMode(
                Api26Constructors.newPictureInPictureParamsBuilder().setAspectRatio(Rational(16, 9)).build()
            )
        } catch (e: Exception) {
            // Picture in picture is not supported on this device.
        }
    }
}

private fun openCastSettings(context: Context) {
    try {
        // NEW_TASK lets any context start the screen, not only an Activity.
        context.startActivity(Intent(Settings.ACTION_CAST_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        // No cast settings screen on this device.
    }
}

/**
 * Unwraps ContextWrapper layers until an Activity is found. An application context ends at a base
 * context that is neither an Activity nor a wrapper, so it yields null.
 */
internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
