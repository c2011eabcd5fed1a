package com.example.ui.ads

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Opens a tapped ad link outside the app and sets "is_ad_redirect_pending", so the return from
 * that redirect does not show the reward ad (MainActivity and checkRewardAd clear the flag).
 */
class AdsterraWebViewClient(private val context: Context) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        context.getSharedPreferences("helytv_ad_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("is_ad_redirect_pending", true).apply()
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            // No browser to open it: the link is dropped.
        }
        return true
    }
}
