/*
 * When its effect is disposed on a non-TV device, it stops the orientation listener, shows the
 * navigation bar, hides the status bar so it reappears transiently on swipe, and forces portrait.
 * On TV it does nothing.
 */
package com.example.features.player

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class OrientationRestoreEffect(
    private val isTvDevice: Boolean,
    private val orientationEventListener: MatchDetailOrientationListener,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        if (!isTvDevice) {
            // Disabling first keeps the listener from requesting another orientation after
            // portrait is set below.
            orientationEventListener.disable()
            val window = activity?.window
            if (window != null) {
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                insetsController.show(WindowInsetsCompat.Type.navigationBars())
                insetsController.hide(WindowInsetsCompat.Type.statusBars())
                insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            activity?.requestedOrientation =
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
