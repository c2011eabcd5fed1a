/*
 * Shows a full-screen splash with a dark vertical gradient, a centered column holding the logo,
 * wordmark, tagline and spinner, and a version line pinned to the bottom. Two remembered
 * Animatable values drive the column's scale and alpha. A one-shot effect runs the animations in
 * sequence and then hands control back through the callback. Because the modifiers read each
 * animation's value, the layout recomposes on every animation frame. The bottom version text reads
 * only the alpha, so it fades in without scaling.
 */
package com.example.ui.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.example.R
import kotlinx.coroutines.delay

/**
 * Splash screen: fades and scales in the logo and wordmark, waits briefly,
 * then calls [onSplashFinished].
 */
@Composable
fun SplashScreen(
    version: String = "1.0.0",
    onSplashFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts at 0.75, and the scale animation waits for the fade to finish, so the content fades
    // in at three-quarter size for the first 650 ms before growing.
    val scale = remember { Animatable(0.75f) }
    // Starts at 0, so nothing in the column or the version line is visible on the first frame.
    val alpha = remember { Animatable(0f) }

    // The Unit key runs this coroutine once, when the splash enters composition, and recomposition
    // does not restart it; if the splash leaves composition first, the coroutine is cancelled and
    // the callback never runs.
    LaunchedEffect(Unit) {
        // Fade in first, then scale up
        alpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 650, easing = FastOutSlowInEasing)
        )
        // animateTo suspends until its animation ends, so the steps run one after another: 650 ms
        // fade, 650 ms scale, then 750 ms hold, which is 2050 ms before the callback.
        scale.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 650, easing = FastOutSlowInEasing)
        )
        // Hold the fully shown splash briefly before finishing
        delay(750)
        // Runs the onSplashFinished lambda captured on first composition; because the effect key
        // is Unit, a different lambda passed on a later recomposition is not picked up.
        onSplashFinished()
    }

    // The test tag lets UI tests locate the splash root, and centering here places the animated
    // column in the middle of the screen.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF090D1A),
                        Color(0xFF0F172A),
                        Color(0xFF020617),
                    )
                )
            )
            .testTag("app_splash_screen"),
        contentAlignment = Alignment.Center,
    ) {
        // Scale is applied as a drawing transform ahead of padding, so it shrinks the padded
        // content visually without changing the column's measured size.
        Column(
            modifier = Modifier
                .scale(scale.value)
                .alpha(alpha.value)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Logo with a rounded backplate
            Box(
                modifier = Modifier.size(128.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Rounded backplate behind the logo
                Surface(
                    modifier = Modifier.size(120.dp),
                    shape = RoundedCornerShape(28.dp),
                    color = Color(0xFF1E293B),
                    tonalElevation = 0.dp,
                    shadowElevation = 18.dp,
                ) {}
                
                // App logo clipped to rounded corners with a border
                Image(
                    painter = painterResource(id = R.drawable.app_logo),
                    contentDescription = "HelyTV Icon",
                    modifier = Modifier
                        .size(116.dp)
                        .clip(RoundedCornerShape(26.dp))
                        .border(3.dp, Color(0xFF3B82F6), RoundedCornerShape(26.dp)),
                    contentScale = ContentScale.Crop
                )
            }

            // The logo box above is 128 dp and centers a 120 dp backplate behind a 116 dp image,
            // so 2 dp of the plate shows on each side of the bordered logo.
            Spacer(modifier = Modifier.height(24.dp))

            // Wordmark: "HELY " in white, "TV" in orange, then a ".COM" badge
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The trailing space separates the two halves because the Row adds no spacing;
                // -0.05 em at 32 sp tightens each letter gap by 1.6 sp.
                Text(
                    text = "HELY ",
                    color = Color.White,
                    fontSize = 32.sp,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = (-0.05).em
                )
                // Uses the same style as "HELY " and changes only the color, so the two halves
                // read as one word.
                Text(
                    text = "TV",
                    color = Color(0xFFEA580C),
                    fontSize = 32.sp,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = (-0.05).em
                )
                // This fixed 6 dp gap is the only spacing between the wordmark and the badge.
                Spacer(modifier = Modifier.width(6.dp))
                // ".COM" badge on a rounded orange background
                Box(
                    modifier = Modifier
                        .background(Color(0xFFEA580C), RoundedCornerShape(4.dp))
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The badge is sized by this text plus 5 dp of horizontal and 2 dp of vertical
                    // padding; 0.1 em at 11 sp adds 1.1 sp between letters.
                    Text(
                        text = ".COM",
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.1.em
                    )
                }
            }

            // The small 8 dp gap keeps the tagline visually grouped with the wordmark.
            Spacer(modifier = Modifier.height(8.dp))

            // Tagline
            Text(
                text = "Live Sports & Match Streams",
                color = Color(0xFF94A3B8),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.05.sp
            )

            // The spinner below is indeterminate, since no progress value is given, so it keeps
            // spinning until the screen is removed rather than following the 2050 ms timeline.
            Spacer(modifier = Modifier.height(32.dp))

            // Loading indicator
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color(0xFF3B82F6),
                strokeWidth = 2.5.dp
            )
        }

        // This box is a sibling of the column inside the root Box, aligned to the bottom center,
        // and shares only the fade.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 32.dp)
                .alpha(alpha.value),
            contentAlignment = Alignment.TopStart,
        ) {
            // Shows the version parameter, which defaults to "1.0.0" when the caller passes none.
            Text(
                text = "Version $version",
                color = Color(0xFF64748B),
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
            )
        }
    }
}
