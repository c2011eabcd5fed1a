/*
 * Schedules and cancels the alarms that fire MatchReminderReceiver before a match starts. It
 * tracks which match ids have a reminder. The request code of each broadcast PendingIntent is the
 * hash of the match's stableId, which is how the cancel paths find it again. The id set is stored
 * in SharedPreferences and mirrored in a StateFlow, and every change writes the preference before
 * replacing the flow value. Nothing here removes an id when its alarm fires, since only the cancel
 * methods do.
 */
package com.example.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import com.example.core.model.Match
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MatchReminderScheduler(private val context: Context) {
    companion object {
        private const val KEY_SCHEDULED_IDS = "key_scheduled_reminders"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("helytv_reminders", Context.MODE_PRIVATE)

    private val _scheduledMatchIds = MutableStateFlow<Set<String>>(loadScheduledIds())
    val scheduledMatchIds: StateFlow<Set<String>> = _scheduledMatchIds.asStateFlow()

    private fun loadScheduledIds(): Set<String> {
        // toSet copies the returned set, because the instance from getStringSet must not be
        // modified.
        return prefs.getStringSet(KEY_SCHEDULED_IDS, emptySet())?.toSet() ?: emptySet()
    }

    fun isReminderSet(matchId: String): Boolean {
        return _scheduledMatchIds.value.contains(matchId)
    }

    fun scheduleReminder(match: Match, minutesBefore: Int = 15): Boolean {
        val startMs = match.parsedStartEpochMillis
        // For a 20:00:00 start and minutesBefore 15, the trigger is 900,000 ms earlier, at
        // 19:45:00, and the 1000L turns the multiplication into Long arithmetic.
        val triggerMs = startMs - minutesBefore * 60 * 1000L
        val now = System.currentTimeMillis()

        // Cannot schedule an alarm in the past
        if (triggerMs <= now) return false

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false

        val intent = Intent(context, MatchReminderReceiver::class.java).apply {
            putExtra(MatchReminderReceiver.EXTRA_MATCH_ID, match.stableId)
            putExtra(MatchReminderReceiver.EXTRA_MATCH_TITLE, "${match.team1Name} vs ${match.team2Name}")
            putExtra(MatchReminderReceiver.EXTRA_TOURNAMENT, match.tournament)
            putExtra(MatchReminderReceiver.EXTRA_MINUTES_BEFORE, minutesBefore)
        }

        // With FLAG_UPDATE_CURRENT, rescheduling the same match reuses the PendingIntent with
        // fresh extras. An alarm set with an equal PendingIntent replaces the earlier one, so each
        // match has at most one pending alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            match.stableId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        try {
            // Android 12+ Exact Alarm Permission check
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerMs,
                        pendingIntent
                    )
                } else {
                    // Fallback to inexact alarm if permission isn't granted
                    alarmManager.set(
                        AlarmManager.RTC_WAKEUP,
                        triggerMs,
                        pendingIntent
                    )
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerMs,
                    pendingIntent
                )
            }

            // Record state
            val updatedSet = _scheduledMatchIds.value.toMutableSet()
            updatedSet.add(match.stableId)
            prefs.edit().putStringSet(KEY_SCHEDULED_IDS, updatedSet).apply()
            _scheduledMatchIds.value = updatedSet
            return true
        } catch (e: Exception) {
            // Any exception from AlarmManager leaves the stored id set untouched and is reported
            // only as false.
            return false
        }
    }

    fun cancelReminder(matchId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(context, MatchReminderReceiver::class.java)
        // Extras play no part in PendingIntent matching, so a bare intent for the receiver with
        // the same request code finds the one built in scheduleReminder. FLAG_NO_CREATE returns
        // null rather than creating a new PendingIntent when none exists.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            matchId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
        )

        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }

        // The id leaves storage and the flow even when no matching PendingIntent was found.
        val updatedSet = _scheduledMatchIds.value.toMutableSet()
        updatedSet.remove(matchId)
        prefs.edit().putStringSet(KEY_SCHEDULED_IDS, updatedSet).apply()
        _scheduledMatchIds.value = updatedSet
    }

    fun clearAllReminders() {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        for (matchId in _scheduledMatchIds.value) {
            val intent = Intent(context, MatchReminderReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                matchId.hashCode(),
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
            )
            // Cancelling needs both the PendingIntent and AlarmManager, and the stored ids below
            // are cleared either way.
            if (pendingIntent != null && alarmManager != null) {
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
            }
        }
        prefs.edit().remove(KEY_SCHEDULED_IDS).apply()
        _scheduledMatchIds.value = emptySet()
    }
}
