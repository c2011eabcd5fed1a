/*
 * Drives a WebView-based player and shares buffering and error states with the Compose UI.
 * Failures of the main page load become two-line messages like those from the native player.
 * Navigations are filtered by scheme and by a substring blocklist. After each page finishes,
 * injected script fits the viewport, hides ad-like elements, grants iframe fullscreen permissions
 * and disables window.open.
 */
package com.example.player

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import com.example.core.util.NetworkUtils

class WebPlayerViewClient(
    private val isBufferingState: MutableState<Boolean>,
    private val context: Context,
    private val playbackErrorState: MutableState<String?>
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        isBufferingState.value = false
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Only main-frame failures are reported, so a broken image, ad or other subresource never
        // replaces the player with an error message.
        if (request?.isForMainFrame == true) {
            isBufferingState.value = false
            val isConnected = NetworkUtils.isNetworkAvailable(context)
            // Being offline, or a host lookup, connect or timeout error, counts as no internet. A
            // null error only reaches this message when the device is offline.
            if (!isConnected || error?.errorCode == WebViewClient.ERROR_HOST_LOOKUP || error?.errorCode == WebViewClient.ERROR_CONNECT || error?.errorCode == WebViewClient.ERROR_TIMEOUT) {
                playbackErrorState.value = "No Internet Connection\nPlease check your Wi-Fi or mobile data network."
            } else {
                // A null error or description falls back to a fixed label, which is placed inside
                // the parentheses of the message.
                val desc = error?.description ?: "Server Offline"
                playbackErrorState.value = "Stream Connection Failed ($desc)\nPlease switch to another server."
            }
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (request?.isForMainFrame == true) {
            // A missing response becomes 0, which matches no branch below. Codes such as 0, 401 or
            // 410 therefore stop the spinner but leave the error state untouched.
            val code = errorResponse?.statusCode ?: 0
            isBufferingState.value = false
            when {
                code == 404 -> {
                    playbackErrorState.value = "Stream Offline (HTTP 404)\nThis broadcast server is not available. Please switch server."
                }
                code == 403 -> {
                    playbackErrorState.value = "Access Restricted (HTTP 403)\nStream embed access was denied. Please switch server."
                }
                code >= 500 -> {
                    playbackErrorState.value = "Stream Server Error (HTTP $code)\nThe broadcast server is currently down. Please switch server."
                }
            }
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request or URL returns false, so the WebView handles the load itself.
        val url = request?.url?.toString() ?: return false
        // Non-web schemes are never loaded
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // Returning true cancels the navigation. A non-http link such as an intent: or market:
            // URL is simply dropped.
            return true
        }
        // Matching is case-insensitive and searches the whole URL. A link whose path or query
        // merely contains "betting" or "syndication" is blocked along with ad hosts.
        val lowerUrl = url.lowercase()
        val isAdOrPopup = lowerUrl.contains("adsterra") ||
                lowerUrl.contains("popads") ||
                lowerUrl.contains("trafficjunky") ||
                lowerUrl.contains("exoclick") ||
                lowerUrl.contains("doubleclick") ||
                lowerUrl.contains("syndication") ||
                lowerUrl.contains("betting") ||
                lowerUrl.contains("adbox") ||
                lowerUrl.contains("telemetry")
        if (isAdOrPopup) {
            return true // Ad blocked and intercepted
        }
        // Any other http or https URL is left to the WebView to load normally.
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // The script result is discarded through a null callback. An exception inside it, such as
        // a page without a head element, is swallowed by its try/catch and skips the remaining
        // steps. Every finished page appends another style element.
        isBufferingState.value = false
        // Layout and player enhancements: fit the viewport, hide ad elements, allow fullscreen iframes, block popups
        view?.evaluateJavascript(
            """
            (function() {
                try {
                    var meta = document.querySelector('meta[name="viewport"]');
                    if (!meta) {
                        meta = document.createElement('meta');
                        meta.name = 'viewport';
                        document.head.appendChild(meta);
                    }
                    meta.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';

                    var style = document.createElement('style');
                    style.type = 'text/css';
                    style.innerHTML = `
                        html, body {
                            width: 100% !important;
                            height: 100% !important;
                            overflow: hidden !important;
                            margin: 0 !important;
                            padding: 0 !important;
                            background: #000 !important;
                        }
                        iframe, video, .player, #player, .jwplayer, .video-js {
                            max-width: 100vw !important;
                            max-height: 100vh !important;
                            width: 100% !important;
                            height: 100% !important;
                            object-fit: contain !important;
                        }
                        [class*="adbox"], [id*="adbox"],
                        [class*="popup"], [id*="popup"],
                        [class*="banner"], [id*="banner"],
                        [class*="overlay-ad"], [id*="overlay-ad"],
                        a[target="_blank"][href*="ads"] {
                            display: none !important;
                            visibility: hidden !important;
                            pointer-events: none !important;
                        }
                    `;
                    document.head.appendChild(style);
                    document.querySelectorAll('iframe').forEach(function(el) {
                        el.setAttribute('allowfullscreen', 'true');
                        el.setAttribute('webkitallowfullscreen', 'true');
                        el.setAttribute('mozallowfullscreen', 'true');
                        el.setAttribute('allow', 'autoplay *; fullscreen *; encrypted-media *; picture-in-picture *; accelerometer *; gyroscope *; media-src *; clipboard-write *; screen-wake-lock *; web-share *');
                    });
                    window.open = function() { return null; };
                } catch(e) {}
            })();
            """.trimIndent(), null
        )
    }
}
