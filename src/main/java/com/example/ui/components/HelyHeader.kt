/*
 * Draws a top bar: a dark full-width strip holding a menu button on the left, a two-colour brand
 * wordmark with a tilted tag in the middle, and search and favourite buttons on the right. Each
 * button keeps its own remembered focus flag, set by onFocusChanged, and that flag swaps in a
 * filled circle with a light blue ring so the focused button stands out. Clicks go straight to the
 * caller's lambdas. Apart from the focus flags the header holds no state, so the caller must
 * change isFavorite for the star to change. Test tags on the buttons and the logo let UI tests
 * find them.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

// ==========================================
// BAŞLIK (HEADER) MODÜLÜ
// ==========================================
@Composable
fun HelyHeader(
    onMenuClick: () -> Unit = {},
    onSearchClick: () -> Unit = {},
    onFavoriteClick: () -> Unit = {},
    isFavorite: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is extended rather than replaced, so anything the caller adds applies
    // to the whole bar, and the navy colour fills the Surface behind all content.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = Color(0xFF090D1A) // Dark Navy
    ) {
        // statusBarsPadding sits inside the Surface, so the navy colour runs behind the status bar
        // while the buttons sit below it. SpaceBetween gives equal gaps, not a true centre: with a
        // 40dp left group and an 80dp right group (38 + 4 + 38), the logo ends up 20dp left of the
        // row's centre.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Kanallar Menü Butonu (Sol)
            var menuFocused by remember { mutableStateOf(false) }
            // The focus flag is held by remember, so it survives recomposition. The then() call
            // picks the highlight modifier or the empty Modifier. Because background and border
            // come after size, they fill the whole 40dp circle.
            IconButton(
                onClick = onMenuClick,
                modifier = Modifier
                    .size(40.dp)
                    .onFocusChanged { menuFocused = it.isFocused }
                    .then(
                        if (menuFocused) Modifier
                            .background(Color(0xFF1E3A5F), CircleShape)
                            .border(2.dp, Color(0xFF38BDF8), CircleShape)
                        else Modifier
                    )
                    .testTag("header_menu_button")
            ) {
                // The content description is the label that accessibility services read for this
                // icon-only button.
                Icon(
                    imageVector = Icons.Default.Menu,
                    contentDescription = "Kanallar",
                    tint = Color.White
                )
            }

            // Marka Logosu (Orta) - ".com" etiketli, italik, eğik logo
            HelyTvLogo(
                modifier = Modifier
                    .testTag("brand_logo_header")
                    .clickable {}
            )

            // Favori ve Arama Butonları (Sağ)
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Arama Butonu
                var searchFocused by remember { mutableStateOf(false) }
                // This follows the same focus pattern at 38dp. Its own flag means only the button
                // that actually has focus gets highlighted, never its neighbour.
                IconButton(
                    onClick = onSearchClick,
                    modifier = Modifier
                        .size(38.dp)
                        .onFocusChanged { searchFocused = it.isFocused }
                        .then(
                            if (searchFocused) Modifier
                                .background(Color(0xFF1E3A5F), CircleShape)
                                .border(2.dp, Color(0xFF38BDF8), CircleShape)
                            else Modifier
                        )
                        .testTag("header_search_button")
                ) {
                    // The icon takes the default icon size inside the 38dp touch area.
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = "Arama",
                        tint = Color.White
                    )
                }

                // Favori Yıldız Butonu
                var favoriteFocused by remember { mutableStateOf(false) }
                // The favourite button only reports the click; it does not flip any state itself,
                // so the icon below changes only when the caller passes a new isFavorite.
                IconButton(
                    onClick = onFavoriteClick,
                    modifier = Modifier
                        .size(38.dp)
                        .onFocusChanged { favoriteFocused = it.isFocused }
                        .then(
                            if (favoriteFocused) Modifier
                                .background(Color(0xFF1E3A5F), CircleShape)
                                .border(2.dp, Color(0xFF38BDF8), CircleShape)
                            else Modifier
                        )
                        .testTag("header_favorites_button")
                ) {
                    // isFavorite drives both the shape and the colour: a filled gold star when
                    // true, a white outline when false. The icon is sized to 22dp inside the 38dp
                    // button.
                    Icon(
                        imageVector = if (isFavorite) Icons.Default.Star else Icons.Outlined.StarBorder,
                        contentDescription = "Favorites",
                        tint = if (isFavorite) Color(0xFFFFD700) else Color.White,
                        modifier = Modifier.size(22.dp)
                    )
                }
            }
        }
    }
}

// Özel .com etiketli eğik (slanted) logo bileşeni
@Composable
fun HelyTvLogo(modifier: Modifier = Modifier) {
    // The caller's modifier goes on this Row, so tags or click handlers passed in cover the
    // wordmark and the tag together.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // HELY TV Ana Yazısı
        val logoText = buildAnnotatedString {
            // The two spans differ only in colour, so the two words read as one wordmark. The
            // negative letter spacing pulls the heavy italic letters closer together.
            withStyle(
                style = SpanStyle(
                    color = Color.White,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Black,
                    fontStyle = FontStyle.Italic,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = (-0.05).em
                )
            ) {
                // The trailing space separates the two words, since both spans are in one Text.
                append("HELY ")
            }
            // This orange is the same one used for the tag background, which ties the tag to this
            // word visually.
            withStyle(
                style = SpanStyle(
                    color = Color(0xFFEA580C),
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Black,
                    fontStyle = FontStyle.Italic,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = (-0.05).em
                )
            ) {
                append("TV")
            }
        }

        // One Text with two spans keeps both words on a single shared baseline.
        Text(text = logoText)

        // A 3dp gap keeps the tilted tag from touching the italic "V".
        Spacer(modifier = Modifier.width(3.dp))

        // .COM Etiketi (Eğik turuncu etiket)
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .graphicsLayer {
                    // A rotation of -10 degrees tilts the tag counter-clockwise. graphicsLayer
                    // comes before background and padding, so the orange box and its text turn
                    // together. The rotation only changes drawing, so layout still reserves the
                    // unrotated bounds.
                    rotationZ = -10f
                }
                .background(Color(0xFFEA580C), RoundedCornerShape(3.dp))
                .padding(horizontal = 4.dp, vertical = 1.dp)
        ) {
            // At 9sp with extra letter spacing, the text stays readable inside the small padded
            // tag.
            Text(
                text = ".COM",
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.1.em
            )
        }
    }
}
