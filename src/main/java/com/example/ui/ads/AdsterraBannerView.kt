/*
 * Composables that show sized ad units by loading a format's ad markup into a WebView, each
 * wrapped in a column under a small sponsored label. AdsterraBannerView does the work: it builds
 * the markup once per format, creates and configures a WebView inside an AndroidView, and destroys
 * that view when it leaves composition. The other composables only pick an AdsterraFormat and add
 * a label. AdaptiveAdBanner chooses its format from the current screen width, while the rest use
 * fixed units.
 */
package com.example.ui.ads

import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.core.ads.AdsterraConfig
import com.example.core.ads.AdsterraFormat

/**
 * Adsterra banner ad — renders the format's ad markup in a WebView sized to the format.
 */
@Composable
fun AdsterraBannerView(
    adFormat: AdsterraFormat,
    modifier: Modifier = Modifier
) {
    val ctx = LocalContext.current
    // Keyed on adFormat, so recompositions with the same format reuse the built string and only a
    // different format builds it again.
    val html = remember(adFormat) { adFormat.buildHtml() }

    // Box and WebView share the format's size, so a 320x50 format gives a 320dp by 50dp slot
    // tagged "adsterra_banner_320x50"; the dark fill shows wherever the WebView draws nothing.
    Box(
        modifier = modifier
            .width(adFormat.width.dp)
            .height(adFormat.height.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFF0F172A))
            .testTag("adsterra_banner_${adFormat.width}x${adFormat.height}"),
        contentAlignment = Alignment.Center
    ) {
        // The factory runs when this AndroidView enters composition, and update does nothing, so
        // recompositions neither rebuild nor reload the WebView; onRelease stops loading and
        // destroys it when it leaves composition.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // MATCH_PARENT makes the WebView fill the AndroidView, whose size the width
                    // and height modifiers below set.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Colour 0 is fully transparent, so the Box background shows until the ad
                    // draws over it.
                    setBackgroundColor(0)
                    isVerticalScrollBarEnabled = false
                    isHorizontalScrollBarEnabled = false

                    // The markup runs with JavaScript, DOM storage and database storage on; wide
                    // viewport with overview mode scales the page to the view width, and mixed
                    // content is refused, so plain http resources are not loaded into the https
                    // origin.
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        loadWithOverviewMode = true
                        useWideViewPort = true
                        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        // Present a current Chrome Android user agent instead of the WebView default.
                        userAgentString =
                            "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 " +
                            "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
                    }
                    // CookieManager is a process-wide singleton, so accepting cookies here applies
                    // to every WebView in the app, while the third-party cookie setting is passed
                    // this WebView.
                    CookieManager.getInstance().let { cookies ->
                        cookies.setAcceptCookie(true)
                        cookies.setAcceptThirdPartyCookies(this, true)
                    }

                    // Page and navigation callbacks for this view go to AdsterraWebViewClient,
                    // built with the factory's context.
                    webViewClient = AdsterraWebViewClient(ctx)

                    // Load the ad markup with a fixed base URL as its origin.
                    loadDataWithBaseURL(
                        "https://streamsite.example/",
                        html,
                        "text/html",
                        "UTF-8",
                        null
                    )
                }
            },
            modifier = Modifier
                .width(adFormat.width.dp)
                .height(adFormat.height.dp),
            onRelease = { webView ->
                webView.stopLoading()
                webView.destroy()
            },
            update = { }
        )
    }
}

/**
 * Adaptive banner that picks the Adsterra format for the device's screen width.
 */
@Composable
fun AdaptiveAdBanner(modifier: Modifier = Modifier) {
    // screenWidthDp comes from the current configuration, so a rotation or resize changes it,
    // rekeys remember and picks the format again.
    val screenWidth = LocalConfiguration.current.screenWidthDp
    val adFormat = remember(screenWidth) { AdsterraConfig.getAdaptiveHorizontalBanner(screenWidth) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Small muted label placed 3dp above the ad.
        Text(
            text = "SPONSORED",
            color = Color(0xFF64748B),
            fontSize = 9.sp,
            letterSpacing = 0.5.sp,
            modifier = Modifier.padding(bottom = 3.dp)
        )
        // The chosen format fixes the banner's exact dp size, centred by the column.
        AdsterraBannerView(adFormat = adFormat)
    }
}

/**
 * 300x250 rectangle banner with a sponsored label.
 */
@Composable
fun RectangleAdBanner(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "SPONSORED ADVERTISEMENT",
            color = Color(0xFF64748B),
            fontSize = 9.sp,
            letterSpacing = 0.5.sp,
            modifier = Modifier.padding(bottom = 4.dp)
        )
        // Always the 300x250 unit, with no dependence on screen size.
        AdsterraBannerView(adFormat = AdsterraFormat.BANNER_300_250)
    }
}

/**
 * Skyscraper banner: the 160x600 unit when [preferTall] is set, otherwise the 160x300 unit.
 */
@Composable
fun SkyscraperAdBanner(
    preferTall: Boolean = true,
    modifier: Modifier = Modifier
) {
    // With the default preferTall of true the 600dp-tall unit is used; passing false gives the
    // 300dp-tall unit.
    val fmt = if (preferTall) AdsterraFormat.BANNER_160_600 else AdsterraFormat.BANNER_160_300
    // No fillMaxWidth here, so the column is only as wide as the 160dp unit plus 6dp padding on
    // each side.
    Column(
        modifier = modifier.padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "SPONSOR",
            color = Color(0xFF64748B),
            fontSize = 8.sp,
            letterSpacing = 0.5.sp,
            modifier = Modifier.padding(bottom = 2.dp)
        )
        AdsterraBannerView(adFormat = fmt)
    }
}

/**
 * Small 320x50 banner with a sponsored label row.
 */
@Composable
fun SmallBannerAd(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(bottom = 3.dp)
        ) {
            // A 4dp circular dot set before the label text, spaced 4dp from it.
            Box(
                modifier = Modifier
                    .size(4.dp)
                    .background(
                        Color(0xFF38BDF8),
                        androidx.compose.foundation.shape.CircleShape
                    )
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "SPONSORED",
                color = Color(0xFF64748B),
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp
            )
        }
        // Fixed 320x50 unit under the dotted label row.
        AdsterraBannerView(adFormat = AdsterraFormat.BANNER_320_50)
    }
}
