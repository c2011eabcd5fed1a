/*
 * When the Compose effect is disposed, this clears the keep-screen-on flag from the activity
 * window. A null activity or window makes it do nothing.
 */
package com.example.player

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class WindowFlagsDisposableEffect(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
