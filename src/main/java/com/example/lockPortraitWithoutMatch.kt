package com.example

import android.content.pm.ActivityInfo
import androidx.compose.runtime.MutableState
import com.example.core.model.Match

/**
 * Locks to portrait orientation if no match is selected and device is not TV.
 */
fun lockPortraitWithoutMatch(
    isTvDevice: Boolean,
    activity: MainActivity,
    selectedMatch: MutableState<Match?>
) {
    // With a match selected, or on TV, orientation is left unchanged.
    if (selectedMatch.value == null && !isTvDevice) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
