/*
 * Steers the activity's orientation from device tilt. Each reading is ignored on TV, when the
 * device lies flat, when system rotation is locked, or within 2500 ms of lastManualExitTime, which
 * is only read here. Otherwise a sideways tilt while not landscape requests landscape, and an
 * upright hold hands control back to the user orientation.
 */
package com.example.features.player

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.provider.Settings
import android.view.OrientationEventListener

import androidx.compose.runtime.MutableLongState

class MatchDetailOrientationListener internal constructor(
    private val context: Context,
    private val isTvDevice: Boolean,
    private val isLandscape: Boolean,
    private val activity: Activity?,
    private val lastManualExitTime: MutableLongState
) : OrientationEventListener(context) {
    override fun onOrientationChanged(orientation: Int) {
        // ORIENTATION_UNKNOWN is reported when the device lies flat.
        if (orientation == ORIENTATION_UNKNOWN || isTvDevice) return
        val isRotationLocked = try {
            // ACCELEROMETER_ROTATION is 1 when auto-rotate is on; defaulting to 1 treats a missing
            // setting as unlocked.
            Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1) != 1
        } catch (_: Exception) {
            false // If we can't read it, assume it's not locked
        }
        if (isRotationLocked) return

        val currentTime = System.currentTimeMillis()
        val exitTime = lastManualExitTime.longValue
        if (currentTime - exitTime < 2500) return

        // Readings in the gaps, such as 50 or 180, match neither range and change nothing.
        val isPortraitOrientation = (orientation in 320..360) || (orientation in 0..40)
        val isLandscapeOrientation = (orientation in 60..120) || (orientation in 240..300)
        if (isLandscapeOrientation && !isLandscape) {
            // For example, 90 requests reverse landscape and 270 requests landscape.
            val targetOrientation = if (orientation in 60..120) {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            activity?.requestedOrientation = targetOrientation
        } else if (isPortraitOrientation) {
            if (isLandscape) {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            } else {
                // When not landscape, only a forced portrait is released; other requested
                // orientations stay. A true comparison also proves activity is non-null for the
                // next line.
                if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                }
            }
        }
    }
}
