package com.example.core.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

object TvUtils {
    /**
     * Evaluates whether the device is running in TV UI mode, supports leanback or
     * television features, or has neither a touchscreen nor telephony.
     */
    fun isTvDevice(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // A null UiModeManager skips to the feature checks instead of returning false.
        if (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }
        
        val pm = context.packageManager
        // Check Leanback and traditional TV feature configurations
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
               pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
               (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) && !pm.hasSystemFeature(
                   PackageManager.FEATURE_TELEPHONY
               ))
    }
}
