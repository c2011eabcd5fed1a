package com.example.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.HelyOrangeAccent

/**
 * val backIcon: @Composable () -> Unit
 * Back arrow icon
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}

/**
 * val noStreamIcon: @Composable () -> Unit
 * No-stream icon tinted with the accent color
 */
internal val noStreamIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        // The Box centres this 36dp icon when the caller's slot is larger than the icon. Without
        // it, Box's default TopStart alignment would pin the icon to the top-left corner.
        Icon(
            imageVector = Icons.Default.LiveTv,
            contentDescription = "No Stream",
            modifier = Modifier.size(36.dp),
            tint = HelyOrangeAccent
        )
    }
}

/**
 * val backToMatchesContent: @Composable RowScope.() -> Unit
 * Back to Matches button content
 */
internal val backToMatchesContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Back to Matches")
}

/**
 * val backText: @Composable RowScope.() -> Unit
 * Back button text
 */
internal val backText: @Composable RowScope.() -> Unit = {
    Text("Back")
}

/**
 * val switchServerContent: @Composable RowScope.() -> Unit
 * Switch Server button content
 */
internal val switchServerContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Dns,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Switch Server")
}

/**
 * val backIconAlt: @Composable () -> Unit
 * Back arrow icon (alt instance)
 */
internal val backIconAlt: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}

/**
 * val switchServerContentAlt: @Composable RowScope.() -> Unit
 * Secondary switch server content
 */
internal val switchServerContentAlt: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Dns,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Switch Server")
}

/**
 * val reportToTelegramOutlinedContent: @Composable RowScope.() -> Unit
 * Report to Telegram button content
 */
internal val reportToTelegramOutlinedContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Campaign,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Color(0xFF229ED9)
    )
    Spacer(Modifier.width(6.dp))
    Text(
        "Report Stream to Telegram",
        fontSize = 12.sp,
        color = Color(0xFF229ED9),
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * val backIconAlt2: @Composable () -> Unit
 * Back arrow icon (second alt instance)
 */
internal val backIconAlt2: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}

/**
 * val videoQualitySettingsIcon: @Composable () -> Unit
 * Video Quality & Settings icon
 */
internal val videoQualitySettingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = "Video Quality & Settings",
        tint = Color.White
    )
}

/**
 * val aspectRatioIcon: @Composable () -> Unit
 * Aspect Ratio icon
 */
internal val aspectRatioIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.AspectRatio,
        contentDescription = "Aspect Ratio",
        tint = Color.White
    )
}

/**
 * val pictureInPictureIcon: @Composable () -> Unit
 * Picture in Picture icon
 */
internal val pictureInPictureIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.PictureInPictureAlt,
        contentDescription = "Picture in Picture",
        tint = Color.White
    )
}

/**
 * val castIcon: @Composable () -> Unit
 * Cast icon
 */
internal val castIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Cast,
        contentDescription = "Cast to TV",
        tint = Color.White
    )
}

/**
 * val reportStreamIssueIcon: @Composable () -> Unit
 * Report Stream Issue icon
 */
internal val reportStreamIssueIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ReportProblem,
        contentDescription = "Report Stream Issue",
        tint = HelyOrangeAccent
    )
}

/**
 * val sendToTelegramContent: @Composable RowScope.() -> Unit
 * Send to Telegram button content
 */
internal val sendToTelegramContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Campaign,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Send to Telegram", fontWeight = FontWeight.Bold)
}

/**
 * val cancelText: @Composable RowScope.() -> Unit
 * Cancel button text
 */
internal val cancelText: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = Color(0xFF94A3B8))
}

/**
 * val reportStreamRow: @Composable () -> Unit
 * Report Stream to Telegram title row
 */
internal val reportStreamRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The content description is null, so accessibility services announce only the title text
        // beside it, not the same label twice. The Row's CenterVertically keeps this 22dp icon
        // level with the 16sp title.
        Icon(
            imageVector = Icons.Default.ReportProblem,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = HelyOrangeAccent
        )
        // This gap is 8dp, wider than the 6dp used between icon and label in the button contents
        // above, to match the larger 22dp icon.
        Spacer(Modifier.width(8.dp))
        // White is set explicitly, so the title ignores the surrounding LocalContentColor. It
        // stays white whatever container the row is placed in.
        Text(
            "Report Stream to Telegram",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp
        )
    }
}

/**
 * val closeText: @Composable RowScope.() -> Unit
 * Close button text
 */
internal val closeText: @Composable RowScope.() -> Unit = {
    Text("Close", color = Color(0xFF38BDF8), fontWeight = FontWeight.Bold)
}

/**
 * val settingsIconOrange: @Composable () -> Unit
 * Orange settings icon
 */
internal val settingsIconOrange: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = null,
        tint = HelyOrangeAccent
    )
}

/**
 * val videoQualityText: @Composable () -> Unit
 * "Video Quality" title text
 */
internal val videoQualityText: @Composable () -> Unit = {
    Text("Video Quality", fontWeight = FontWeight.Bold, fontSize = 18.sp)
}
