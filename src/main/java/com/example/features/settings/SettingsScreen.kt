/*
 * Shows the settings page: the version and update check, the default reminder lead time, the count
 * and clearing of scheduled reminders, and an ad button. The lead time lives in private shared
 * preferences and is mirrored in local state, so the radio row updates at once; every change also
 * calls onConfigChanged. The update button compares the config's announced version with the fixed
 * version string shown on the page. SectionTitle draws each section's spaced, upper-cased heading
 * with a divider.
 */
package com.example.features.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.core.model.AppConfig
import com.example.reminders.MatchReminderScheduler
import com.example.ui.theme.HelyBgDark
import com.example.ui.theme.HelyDividerColor
import com.example.ui.theme.HelyOrangeAccent
import com.example.ui.theme.HelyPrimaryBlue
import com.example.ui.theme.HelyTextSecondary

/**
 * App version and update check, the default reminder lead time (read by MatchCard), the scheduled
 * reminders, and the support-us ad.
 */
@Composable
fun SettingsScreen(
    config: AppConfig?,
    onConfigChanged: () -> Unit,
    onCheckForUpdates: () -> Unit,
    onSetAdTimestamp: () -> Unit,
    scheduler: MatchReminderScheduler
) {
    val context = LocalContext.current
    // Remembered per context, so the preferences object is not fetched again on each
    // recomposition.
    val prefs = remember(context) { context.getSharedPreferences("helytv_user_settings", Context.MODE_PRIVATE) }
    // Keyed on config, so a new config hides the "up to date" line until the button is pressed
    // again.
    var upToDate by remember(config) { mutableStateOf(false) }
    // Read once when first composed, with 15 when nothing is stored. After that the local state is
    // the source for the radio buttons.
    var reminderMins by remember { mutableIntStateOf(prefs.getInt("pref_reminder_mins", 15)) }
    val scheduled by scheduler.scheduledMatchIds.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().background(HelyBgDark).verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        Text("Settings", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)

        SectionTitle("App")
        // The same version string is passed to isUpdateAvailable below, so the two must change
        // together.
        Text("Version 1.1.4", color = Color.White)
        Text("Latest version: ${config?.latestVersion ?: "unknown"}", color = HelyTextSecondary, fontSize = 13.sp)
        Button(onClick = {
            // The rule MainActivity applies at start: only a newer announced version is an update.
            if (config != null && config.isUpdateAvailable("1.1.4")) onCheckForUpdates() else upToDate = config != null
        }, colors = ButtonDefaults.buttonColors(containerColor = HelyPrimaryBlue)) {
            Text("Check for updates")
        }
        if (upToDate) Text("HelyTV is up to date.", color = HelyTextSecondary, fontSize = 13.sp)

        SectionTitle("Default reminder")
        for (mins in listOf(5, 15, 30)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clickable {
                    // Local state is set first so the radio moves at once. apply() then writes the
                    // preference in the background.
                    reminderMins = mins
                    prefs.edit().putInt("pref_reminder_mins", mins).apply()
                    onConfigChanged()
                }
            ) {
                // onClick is null, so the whole row takes the click and the radio only shows the
                // state.
                RadioButton(selected = reminderMins == mins, onClick = null)
                Text("$mins minutes before match", color = Color.White, modifier = Modifier.padding(start = 8.dp, top = 10.dp, bottom = 10.dp))
            }
        }

        SectionTitle("Reminders")
        Text("Scheduled reminders: ${scheduled.size}", color = Color.White)
        // Disabled while no reminder is scheduled. The count above follows the scheduler's flow.
        TextButton(onClick = { scheduler.clearAllReminders() }, enabled = scheduled.isNotEmpty()) {
            Text("Clear all reminders", color = HelyOrangeAccent)
        }

        SectionTitle("Support us")
        // The callback is passed straight through; this screen keeps no state for it.
        Button(onClick = onSetAdTimestamp, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF14B8A6))) {
            Text("Watch an ad")
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    // Every section starts with this gap, then the heading, then a divider.
    Spacer(modifier = Modifier.height(18.dp))
    Text(title.uppercase(), color = HelyTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    HorizontalDivider(color = HelyDividerColor, modifier = Modifier.padding(vertical = 6.dp))
}
