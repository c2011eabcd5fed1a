/*
 * Mirrors WebView fullscreen video into Compose state. onShowCustomView stores the fullscreen view
 * and its callback in the two shared MutableState holders and switches the activity to sensor
 * landscape. onHideCustomView reverses those steps.
 */
package com.example.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableState

class CustomViewChromeClient(
    private val activity: Activity?,
    private val customViewState: MutableState<View?>,
    private val customViewCallbackState: MutableState<WebChromeClient.CustomViewCallback?>,
    private val isTvDevice: Boolean
) : WebChromeClient() {

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        super.onShowCustomView(view, callback)
        customViewState.value = view
        customViewCallbackState.value = callback
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    override fun onHideCustomView() {
        super.onHideCustomView()
        // The WebView is told the view is hidden before the states are nulled below, because the
        // callback can only be read from state up to that point.
        customViewCallbackState.value?.onCustomViewHidden()
        customViewState.value?.let { cv ->
            val parent = cv.parent
            if (parent is ViewGroup) {
                parent.removeView(cv)
            }
        }
        customViewState.value = null
        customViewCallbackState.value = null
        // TV devices keep their current orientation, and other devices are forced back to
        // portrait.
        if (!isTvDevice) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // Returning false refuses every new-window request, so pages cannot open popups.
        return false
    }
}
