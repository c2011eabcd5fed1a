package com.example

import android.content.pm.ActivityInfo

/**
 * Sets the screen orientation based on device type.
 * TV devices are locked to landscape, phones/tablets are locked to portrait.
 */
fun setOrientationForDevice(isTvDevice: Boolean, activity: MainActivity) {
    // Only two outcomes exist: TV gets landscape, every other device portrait.
    if (isTvDevice) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    } else {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
