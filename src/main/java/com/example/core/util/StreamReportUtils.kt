/*
 * Builds a plain-text stream problem report and hands it to Telegram. buildReport combines the
 * optional match and server, the user's issue text and an optional player error with diagnostics:
 * device, OS, TV-or-handheld mode from TvUtils and network state from NetworkUtils.
 * sendReportToTelegram puts that text on the clipboard first. It then tries the Telegram app, a
 * Telegram web share link and finally the group link, each one only after the one before it
 * failed. The usual order is to call buildReport first and pass its result to
 * sendReportToTelegram.
 */
package com.example.core.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import com.example.core.model.Match
import com.example.core.model.StreamServer
import java.net.URLEncoder
import java.util.Locale

object StreamReportUtils {
    const val DISCORD_COMMUNITY_URL = "https://discord.gg/exampleinvite"
    const val TELEGRAM_CHANNEL_URL = "https://t.me/+exampleChannelInvite"
    /**
     * Opened only as the last fallback in sendReportToTelegram.
     */
    const val TELEGRAM_GROUP_URL = "https://t.me/examplegroup"

    fun buildReport(
        context: Context,
        match: Match?,
        server: StreamServer?,
        issueDescription: String,
        errorDetail: String? = null
    ): String {
        // Mode and network state are read once, when the report is built, so the text reflects the
        // device at that moment.
        val isTv = TvUtils.isTvDevice(context)
        val deviceModeStr = if (isTv) "Android TV" else "Handheld Mobile/Tablet"
        val networkStatus = if (NetworkUtils.isNetworkAvailable(context)) "Connected" else "Offline"

        val sb = StringBuilder()
        sb.appendLine("\ud83d\udea8 HELYTV STREAM REPORT \ud83d\udea8")
        sb.appendLine("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")
        
        // Without a match, one generic line replaces the whole match block, so the match ID and
        // kickoff lines never appear.
        if (match != null) {
            sb.appendLine("\u26bd Match: ${match.team1Name} vs ${match.team2Name}")
            sb.appendLine("\ud83c\udfc6 Tournament: ${match.tournament}")
            // Blank IDs and start times are left out rather than printed empty.
            if (match.matchId.isNotBlank()) {
                sb.appendLine("\ud83c\udd94 Match ID: ${match.matchId}")
            }
            if (match.startTime.isNotBlank()) {
                sb.appendLine("\u23f0 Kickoff: ${match.startTime}")
            }
        } else {
            sb.appendLine("\u26bd General Streaming Issue")
        }
        
        if (server != null) {
            // The type is upper-cased for display, so a type of "hls" prints as "HLS".
            sb.appendLine("\ud83d\udce1 Server: ${server.serverName} (Type: ${server.type.uppercase()})")
            if (server.id.isNotBlank()) {
                sb.appendLine("\ud83d\udd22 Server ID: ${server.id}")
            }
        }
        
        sb.appendLine("\u26a0\ufe0f Issue: $issueDescription")
        // Null and blank error details both skip this line.
        if (!errorDetail.isNullOrBlank()) {
            sb.appendLine("\ud83d\uded1 Player Error: $errorDetail")
        }
        
        sb.appendLine("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")
        sb.appendLine("\ud83d\udcf1 Device & App Diagnostics:")
        // Only the first character of the manufacturer is capitalised ("samsung" becomes
        // "Samsung"); the model is printed as reported.
        sb.appendLine("\u2022 Device: ${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL}")
        sb.appendLine("\u2022 OS: Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        sb.appendLine("\u2022 Mode: $deviceModeStr")
        sb.appendLine("\u2022 Network: $networkStatus")
        sb.appendLine("\u2022 App Version: v1.1.4")
        sb.appendLine("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")
        // append rather than appendLine, so the report ends without a trailing newline.
        sb.append("Sent via HelyTV App Report System")
        
        return sb.toString()
    }

    fun sendReportToTelegram(context: Context, reportText: String) {
        // Copy first for safety
        try {
            // The copy comes before any share attempt, so the user can still paste the report by
            // hand if every intent below fails. A clipboard failure does not stop the sharing
            // steps.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            clipboard?.setPrimaryClip(ClipData.newPlainText("HelyTV Stream Report", reportText))
        } catch (e: Exception) {
            // Ignore
        }

        // setPackage limits the send to the Telegram app. FLAG_ACTIVITY_NEW_TASK is needed because
        // the context may not be an Activity.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            setPackage("org.telegram.messenger")
            putExtra(Intent.EXTRA_TEXT, reportText)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            // A null result means no matching app is installed, and the code falls through to the
            // web link instead of throwing. The function returns only after the app has been
            // started.
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                return
            }
        } catch (e: Exception) {
            // Ignore
        }

        // Telegram client is missing or failed to open. Use web intent
        try {
            // URLEncoder uses form encoding, so spaces become "+". The url parameter is left
            // empty, so only the text is shared.
            val encodedReport = URLEncoder.encode(reportText, "UTF-8")
            val url = "https://t.me/share/url?url=&text=$encodedReport"
            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(webIntent)
            // The toast is shown only if the web intent started without throwing.
            Toast.makeText(context, "Report copied! Send it in Telegram.", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Fallback to web browser to open Telegram group
            try {
                // Reached when encoding or starting the web intent throws, for example when no app
                // can open the link.
                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_GROUP_URL)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(fallbackIntent)
                Toast.makeText(context, "Report copied to clipboard! Paste in @examplegroup.", Toast.LENGTH_LONG).show()
            } catch (e2: Exception) {
                // Last resort: nothing could be opened, so only a hint is shown. The report may
                // still be on the clipboard from the first step.
                Toast.makeText(context, "Join @examplegroup on Telegram to report stream issues.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
