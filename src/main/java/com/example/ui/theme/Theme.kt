/*
 * Names the app's colours and maps them onto a dark Material 3 colour scheme. MyApplicationTheme
 * applies that scheme to its content, so MaterialTheme.colorScheme inside it returns these roles.
 * Roles not set here keep the darkColorScheme defaults.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's palette, taken from the colour literals the screens use.
val HelyBgDark = Color(0xFF111827)
val HelySurfaceDark = Color(0xFF1E2836)
val HelyCardDark = Color(0xFF1E293B)
val HelyDividerColor = Color(0xFF334155)
val HelyPrimaryBlue = Color(0xFF38BDF8)
val HelyLiveRed = Color(0xFFDC2626)
val HelyOrangeAccent = Color(0xFFEA580C)
val HelyTextPrimary = Color(0xFFE2E8F0)
val HelyTextSecondary = Color(0xFF94A3B8)

/**
 * secondary uses a literal rather than a named value; onPrimary is the only "on" colour that
 * differs from the text colours.
 */
private val HelyColorScheme = darkColorScheme(
    primary = HelyPrimaryBlue,
    secondary = Color(0xFF14B8A6),
    tertiary = HelyOrangeAccent,
    background = HelyBgDark,
    surface = HelySurfaceDark,
    surfaceVariant = HelyCardDark,
    error = HelyLiveRed,
    onPrimary = Color(0xFF0F172A),
    onBackground = HelyTextPrimary,
    onSurface = HelyTextPrimary,
    onSurfaceVariant = HelyTextSecondary,
    outline = HelyDividerColor
)

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    // Sets only colours; typography and shapes stay at MaterialTheme defaults.
    MaterialTheme(colorScheme = HelyColorScheme, content = content)
}
