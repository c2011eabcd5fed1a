/*
 * Renders one match as a focusable, clickable card with two rows. The top row holds a sport icon,
 * the category and tournament, a status badge, a favourite heart and, for upcoming matches, a
 * reminder bell. The bottom row shows both team logos and names around "VS". The card keeps no
 * match data of its own: favourite and reminder state come in as parameters, and every change goes
 * out through the callbacks. The reminder dialog starts from a lead time stored in shared
 * preferences and hands the chosen minutes to onReminderToggle only when confirmed. getSportIcon
 * turns the free-text category into an icon, and TeamLogo loads a logo with Coil or falls back to
 * text initials.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.filled.SportsBasketball
import androidx.compose.material.icons.filled.SportsCricket
import androidx.compose.material.icons.filled.SportsMotorsports
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.SportsTennis
import androidx.compose.material.icons.filled.Sports
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.core.model.Match
import com.example.ui.theme.HelyOrangeAccent
import com.example.ui.theme.HelyPrimaryBlue

/**
 * Stateless toward the caller except for dialog and focus state. isReminderEnabled decides whether
 * the bell cancels or opens the dialog, and onReminderToggle receives the minute count picked in
 * the dialog, not a boolean.
 */
@Composable
fun MatchCard(
    match: Match,
    isFavorite: Boolean,
    isReminderEnabled: Boolean,
    onMatchClick: () -> Unit,
    onFavoriteToggle: () -> Unit,
    onReminderToggle: (Int) -> Unit,
    onCancelReminder: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Reads the stored lead time once per context and defaults to 15 when the key is absent.
    // Because of remember, a preference change made while this card stays composed is not picked
    // up until the context changes or the card re-enters composition.
    val reminderMins = remember(context) {
        context.getSharedPreferences("helytv_user_settings", Context.MODE_PRIVATE)
            .getInt("pref_reminder_mins", 15)
    }

    var showDialog by remember { mutableStateOf(false) }
    // Seeded from reminderMins only on first composition and never reset. Cancelling the dialog
    // leaves the last tapped value, so the next opening shows it. If the stored value is not 5, 15
    // or 30, no radio button is selected, and confirming would still send that stored value.
    var selectedMins by remember { mutableIntStateOf(reminderMins) }

    // Set by onFocusChanged and drives the five styling values below. For example, a focused card
    // gets a 2.5dp sky-blue border, a lighter background, 8dp shadow and 6dp tonal elevation; an
    // unfocused one gets 1dp and no elevation.
    var isFocused by remember { mutableStateOf(false) }
    val borderColor = if (isFocused) Color(0xFF38BDF8) else Color(0xFF1E3A5F)
    val borderWidth = if (isFocused) 2.5.dp else 1.dp
    val bgColor = if (isFocused) Color(0xFF243244) else Color(0xFF1E2836)
    val elevation = if (isFocused) 8.dp else 0.dp
    val tonalElevation = if (isFocused) 6.dp else 0.dp

    // Order matters here. clip comes before clickable so the ripple stays inside the rounded
    // corners, and onFocusChanged sits before focusable so it observes the focus target that
    // follows it. The test tag is built from stableId so each card can be found individually.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .clickable { onMatchClick() }
            .testTag("match_card_${match.stableId}"),
        shape = RoundedCornerShape(12.dp),
        color = bgColor,
        tonalElevation = tonalElevation,
        shadowElevation = elevation,
        border = BorderStroke(borderWidth, borderColor)
    ) {
        // Holds the header row and the teams row, separated by a 10dp spacer.
        Column(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 9.dp)
        ) {
            // Top Row: Category | Tournament and Status Badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives this group only the width left after the badge and icons, so a
                // long category or tournament ellipsizes instead of pushing the badge off the
                // card.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.weight(1f)
                ) {
                    val sportIcon = getSportIcon(match.category)
                    Icon(
                        imageVector = sportIcon,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = Color(0xFF93C5FD)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // A blank category shows as "Sports", but the tournament is printed as is, so
                    // an empty tournament leaves the separator with nothing after it.
                    Text(
                        text = "${match.category.ifBlank { "Sports" }} || ${match.tournament}",
                        color = Color(0xFFCBD5E1),
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                Spacer(modifier = Modifier.width(8.dp))

                // Status Badge
                if (match.isLive) {
                    // isLive is checked before isCompleted, so a match carrying both flags shows
                    // LIVE. The badge uses a 25% alpha red fill with a solid red outline.
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFFDC2626).copy(alpha = 0.25f),
                        border = BorderStroke(0.5.dp, Color(0xFFDC2626))
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.FlashOn,
                                contentDescription = null,
                                tint = Color(0xFFDC2626),
                                modifier = Modifier.size(9.dp)
                            )
                            Spacer(modifier = Modifier.width(2.dp))
                            Text(
                                text = "LIVE",
                                color = Color(0xFFDC2626),
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                } else if (match.isCompleted) {
                    // Completed matches show formattedCompletionDate directly. Unlike the upcoming
                    // branch, there is no fallback text if it is blank.
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFF334155)
                    ) {
                        Text(
                            text = match.formattedCompletionDate(),
                            color = Color(0xFF94A3B8),
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                } else {
                    // Upcoming formatted date and time
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFF0F172A)
                    ) {
                        // Falls back to "UPCOMING" when the formatted date is blank, so the badge
                        // never renders empty.
                        Text(
                            text = match.formattedShortDateAndTime().ifBlank { "UPCOMING" },
                            color = Color(0xFF38BDF8),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }

                // Favourite heart, and for a match that has not started a reminder bell: it opens
                // the reminder dialog, or cancels the reminder when one is set.
                Icon(
                    imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    contentDescription = if (isFavorite) "Remove from favorites" else "Add to favorites",
                    tint = if (isFavorite) Color(0xFFEF4444) else Color(0xFF94A3B8),
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(20.dp)
                        .clickable { onFavoriteToggle() }
                        .testTag("favorite_${match.stableId}")
                )
                // isUpcoming is tested separately from the badge chain above. A match that is
                // neither live nor completed shows the date badge, but it gets a bell only if
                // isUpcoming is also true.
                if (match.isUpcoming) {
                    // Cancelling happens straight away with no confirmation. Setting a reminder
                    // only opens the dialog, and onReminderToggle runs solely from its confirm
                    // button.
                    Icon(
                        imageVector = if (isReminderEnabled) Icons.Filled.NotificationsActive else Icons.Outlined.NotificationsNone,
                        contentDescription = if (isReminderEnabled) "Cancel reminder" else "Set reminder",
                        tint = if (isReminderEnabled) HelyOrangeAccent else Color(0xFF94A3B8),
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .size(20.dp)
                            .clickable { if (isReminderEnabled) onCancelReminder() else showDialog = true }
                            .testTag("reminder_${match.stableId}")
                    )
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Teams Row: Home Team Logo & Name | VS | Away Team Logo & Name
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Team 1 Logo
                TeamLogo(
                    url = match.team1Logo,
                    name = match.team1Name,
                    modifier = Modifier.size(38.dp)
                )

                // Both team names use weight 1f, so they split the width left after logos, spacers
                // and VS equally. This keeps VS centred whatever the name lengths.
                Spacer(modifier = Modifier.width(10.dp))

                // Team 1 Name
                Text(
                    text = match.team1Name,
                    color = Color.White,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // Center VS label
                Text(
                    text = "VS",
                    color = Color(0xFF94A3B8),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 8.dp)
                )

                // Team 2 Name
                Text(
                    text = match.team2Name,
                    color = Color.White,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // Mirrors the left side. Team 2's name is end-aligned so it sits against its own
                // logo.
                Spacer(modifier = Modifier.width(10.dp))

                // Team 2 Logo
                TeamLogo(
                    url = match.team2Logo,
                    name = match.team2Name,
                    modifier = Modifier.size(38.dp)
                )
            }
        }
    }

    // Reminder Configuration Dialog
    if (showDialog) {
        // Shown only while showDialog is true. An outside tap or Cancel just hides it without
        // calling any callback and leaves selectedMins as it was.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = {
                Text(
                    text = "Set Match Reminder",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column {
                    // Names both teams so the user can tell which match the reminder is for when
                    // several cards are on screen.
                    Text(
                        text = "Notify me before kickoff for ${match.team1Name} vs ${match.team2Name}:",
                        color = Color(0xFFCBD5E1),
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // The choices are fixed at 5, 15 and 30. The whole row is clickable, so
                    // tapping the label selects the option just like tapping the radio button.
                    for (min in listOf(5, 15, 30)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedMins = min }
                                .padding(vertical = 4.dp)
                        ) {
                            // Selection is derived by comparing selectedMins with this option. For
                            // example, selectedMins = 15 marks only the middle row.
                            RadioButton(
                                selected = (selectedMins == min),
                                onClick = { selectedMins = min },
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = HelyOrangeAccent
                                )
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "$min minutes before match",
                                color = Color.White,
                                fontSize = 14.sp
                            )
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        onReminderToggle(selectedMins)
                        showDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = HelyPrimaryBlue)
                ) {
                    // Confirming first passes selectedMins to onReminderToggle and then hides the
                    // dialog. The card itself never writes the choice back to preferences.
                    Text("Set Reminder")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) {
                    // Only closes the dialog; the current selection is kept for the next opening.
                    Text("Cancel", color = Color(0xFF94A3B8))
                }
            },
            containerColor = Color(0xFF1E2836)
        )
    }
}

/**
 * Lowercases and trims the category, then tests substrings in order, and the first hit wins. For
 * example, "ICC Cricket World Cup" gives the cricket icon, "American Football" gives the soccer
 * icon, and "Formula 1 / F1" gives motorsports. A blank or unmatched category gets the generic
 * Sports icon.
 */
fun getSportIcon(category: String): ImageVector {
    val catLower = category.lowercase().trim()
    return when {
        catLower.contains("cricket") -> Icons.Default.SportsCricket
        catLower.contains("football") || catLower.contains("soccer") -> Icons.Default.SportsSoccer
        catLower.contains("basket") -> Icons.Default.SportsBasketball
        catLower.contains("tennis") -> Icons.Default.SportsTennis
        // These are plain substring checks, so any category text containing "f1", "motor" or
        // "racing" anywhere maps here, unless an earlier branch matched first.
        catLower.contains("motor") || catLower.contains("f1") || catLower.contains("racing") -> Icons.Default.SportsMotorsports
        else -> Icons.Default.Sports
    }
}

/**
 * The outer Box takes the caller's size (38dp on the card) and centres 36dp content inside it. A
 * non-blank URL goes through Coil; otherwise a circle with initials is drawn.
 */
@Composable
fun TeamLogo(url: String, name: String, modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // isNotBlank sends empty and whitespace-only URLs to the initials fallback instead of
        // attempting a load.
        if (url.isNotBlank()) {
            val context = LocalContext.current
            val request = ImageRequest.Builder(context)
                .data(url)
                .crossfade(true)
                .build()
            // The team name serves as the content description so accessibility services announce
            // it. ContentScale.Fit keeps the whole logo inside 36dp without cropping.
            AsyncImage(
                model = request,
                contentDescription = name,
                modifier = Modifier.size(36.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            // Fallback circular avatar with team shorthand initial
            Surface(
                modifier = Modifier.size(36.dp),
                shape = CircleShape,
                color = Color(0xFF0F172A)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Takes the first two characters as they are, including spaces. "Arsenal"
                    // becomes "AR", "Al Hilal" becomes "AL", a one-letter name gives one letter,
                    // and an empty name leaves the circle blank.
                    val initial = name.take(2).uppercase()
                    Text(
                        text = initial,
                        color = Color(0xFF38BDF8),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
