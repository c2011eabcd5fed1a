/*
 * Draws a full-screen warning with a heading and the title and description of each SecurityThreat
 * passed in. It has a button that calls onCheckAgain and a button that opens the system wireless
 * settings. Whether the overlay goes away after a check depends on the caller changing or emptying
 * the threat list.
 */
package com.example.ui.security

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.core.security.SecurityThreat

/** Shown in place of the player while PacketCaptureDetector finds any threat. */
@Composable
fun PacketCaptureWarningOverlay(threats: List<SecurityThreat>, onCheckAgain: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    Column(
        // Centred when it fits; scrolls where it is taller than the box, as in the portrait player.
        modifier = modifier.fillMaxSize().background(Color(0xFF020617)).wrapContentHeight()
            .verticalScroll(rememberScrollState()).padding(16.dp).testTag("security_overlay"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        securityAlertIcon()
        Text("Playback Blocked", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        // An empty list shows only the heading and the two buttons.
        threats.forEach { threat ->
            Spacer(modifier = Modifier.height(6.dp))
            Text(threat.title, color = Color(0xFFF87171), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            Text(threat.description, color = Color(0xFF94A3B8), fontSize = 11.sp, textAlign = TextAlign.Center)
        }
        Spacer(modifier = Modifier.height(10.dp))
        // Only calls onCheckAgain; this composable keeps no state of its own to reset.
        Button(onClick = onCheckAgain, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF14B8A6))) { checkAgainContent() }
        OutlinedButton(onClick = {
            try {
                // NEW_TASK lets the settings screen start from this context even when it is not an
                // Activity.
                context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                // No settings screen to open on this device.
            }
        }) { openSettingsContent() }
    }
}
