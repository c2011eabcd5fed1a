/*
 * Turns a reminder broadcast into a high-priority notification that opens MainActivity for the
 * match. It reads the match id, title, tournament and lead time from the extras that
 * MatchReminderScheduler sets. It makes sure the channel exists, then posts the notification. The
 * match id's hash serves as both the activity request code and the notification id, so a repeat
 * broadcast for one match replaces its earlier notification.
 */
package com.example.reminders

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.example.MainActivity
import com.example.R

class MatchReminderReceiver : BroadcastReceiver() {
    companion object {
        const val EXTRA_MATCH_ID = "extra_match_id"
        const val EXTRA_MATCH_TITLE = "extra_match_title"
        const val EXTRA_TOURNAMENT = "extra_tournament"
        const val EXTRA_MINUTES_BEFORE = "extra_minutes_before"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Without a match id there is nothing to key or open, so the broadcast is dropped without
        // a notification, while the other extras fall back to defaults.
        val matchId = intent.getStringExtra(EXTRA_MATCH_ID) ?: return
        val matchTitle = intent.getStringExtra(EXTRA_MATCH_TITLE) ?: "Live Match"
        val tournament = intent.getStringExtra(EXTRA_TOURNAMENT) ?: "Sports"
        val minutesBefore = intent.getIntExtra(EXTRA_MINUTES_BEFORE, 15)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channelId = "helytv_match_reminders"
        // Channels exist only from Android O onward, and creating a channel whose id is already
        // registered does not add a second one, so this runs on every broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Match Reminders",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for upcoming live sports matches"
                enableVibration(true)
            }
            notificationManager.createNotificationChannel(channel)
        }

        // Intent to open MainActivity, carrying the match id
        val launchIntent = Intent(context, MainActivity::class.java)
        // NEW_TASK is required to start an activity from a receiver's context, and CLEAR_TOP
        // brings an existing MainActivity in the task to the top instead of stacking another.
        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        launchIntent.putExtra("nav_match_id", matchId)
        val pendingIntent = PendingIntent.getActivity(
            context,
            matchId.hashCode(),
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Kickoff Alert: $matchTitle")
            .setContentText("Starting in $minutesBefore minutes in $tournament! Tap to watch live.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        notificationManager.notify(matchId.hashCode(), notification)
    }
}
