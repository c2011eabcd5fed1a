/*
 * Stateless composables for the match detail screen draw a pulsing-free LIVE badge, a finished
 * label, the inside of a Telegram report control and an empty-servers message. None takes
 * parameters, a modifier or state, so the caller supplies any container, background and click
 * handling. TelegramReportContent has a RowScope receiver, so it can only be called inside a Row
 * or another RowScope content lambda such as a Button's.
 */
package com.example.features.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.HelyTextSecondary

/** Composable for a "LIVE" badge shown in the match detail. */
@Composable
fun LiveBadgeRow() {
    // Dot and text are both white and this row paints no background, so a contrasting backing must
    // come from the caller's container.
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A 6 dp white circle serves as the live indicator dot to the left of the text.
        Box(
            Modifier
                .size(6.dp)
                .background(Color.White, CircleShape)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "LIVE",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/** Composable for the "MATCH FINISHED" label. */
@Composable
fun MatchFinishedLabel() {
    // The 6 dp side and 2 dp vertical padding is fixed, because the function accepts no modifier
    // to change it.
    Text(
        text = "MATCH FINISHED",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color(0xFF94A3B8),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

/** Content of the Telegram report button on match detail. */
@Composable
fun RowScope.TelegramReportContent() {
    // The content description is null, so screen readers rely on the text beside it; icon and text
    // share one blue so they read as a single control.
    Icon(
        Icons.Default.Campaign,
        null,
        Modifier.size(16.dp),
        Color(0xFF229ED9)
    )
    Spacer(Modifier.width(6.dp))
    Text(
        "Report Stream on Telegram (@sampletv)",
        color = Color(0xFF229ED9),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/** Composable for "No dedicated servers currently active..." message. */
@Composable
fun NoServersText() {
    // The 16 dp padding is built in, since callers cannot pass a modifier.
    Text(
        "No dedicated servers currently active for this event.",
        modifier = Modifier.padding(16.dp),
        color = HelyTextSecondary,
        fontSize = 13.sp
    )
}
