/*
 * Shows a modal sponsor dialog around RectangleAdBanner that the user cannot close at first. A
 * LaunchedEffect counts secondsLeft down from 5, once per second. The Close button and the
 * dialog's dismiss request only call onDismiss once the count reaches 0.
 */
package com.example.ui.ads

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/** A sponsored banner the user can close once a short countdown has run out. */
@Composable
fun InAppRewardAdDialog(onDismiss: () -> Unit) {
    // Counts down from 5 to 0 in about five seconds; the remembered state survives recompositions.
    var secondsLeft by remember { mutableIntStateOf(5) }
    // Keyed on Unit, so the countdown runs once each time the dialog enters composition and stops
    // at 0.
    LaunchedEffect(Unit) {
        while (secondsLeft > 0) {
            delay(1000)
            secondsLeft--
        }
    }
    // Back presses are ignored until the countdown ends, and taps outside the dialog never dismiss
    // it.
    Dialog(
        onDismissRequest = { if (secondsLeft == 0) onDismiss() },
        properties = DialogProperties(dismissOnClickOutside = false)
    ) {
        Column(
            modifier = Modifier
                .background(Color(0xFF0F172A), RoundedCornerShape(14.dp))
                .padding(14.dp)
                .testTag("reward_ad_dialog"),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Support HelyTV", color = Color.White, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            RectangleAdBanner()
            Button(
                onClick = onDismiss,
                enabled = secondsLeft == 0,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF14B8A6))
            ) {
                // For example, two seconds in the label reads "Close in 3s", and at 0 it reads
                // "Close Ad".
                Text(if (secondsLeft > 0) "Close in ${secondsLeft}s" else "Close Ad")
            }
        }
    }
}
