/*
 * Holds the shared palette and the building blocks the screens compose: backgrounds, cards,
 * buttons, pills, labels, flags, usage bars and the bottom bar. Each composable is stateless and
 * draws only from its arguments and the colour values, so callers keep all state and pass
 * callbacks down. Several pieces combine Modifier chains whose order matters, with clip before
 * background and padding last, so fills and borders follow the rounded shape and content stays
 * inset. The nav bar's item order is the tab index that callers select and receive.
 */
package net.evtenia.vpn.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.evtenia.vpn.data.Pak
import net.evtenia.vpn.data.Server

/** The brand's two hues and the gradient between them. */
val brandBlue = Color(0xFF3D7BFF)
/**
 * Used alone as the Account glow and the crest icon tint, and as the end of the brand gradient.
 */
val brandViolet = Color(0xFF7A5CFF)
/**
 * With no start or end given, the gradient runs diagonally across whatever it fills, from blue to
 * violet.
 */
val brandGradient = Brush.linearGradient(listOf(brandBlue, brandViolet))
/** The warm ember that marks errors. */
val AxpEmber = Color(0xFFFF7A45)

/** The deep background with a soft glow of [accent] at the top. */
@Composable
fun BrandBackground(accent: Color, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Two layers: a solid deep fill, then the accent at 18% alpha fading to fully transparent over
    // the first 900 pixels. Below that point only the deep fill shows.
    Box(
        modifier.fillMaxSize().background(BgDeep)
            .background(Brush.verticalGradient(listOf(accent.copy(alpha = 0.18f), BgTop.copy(alpha = 0f)), endY = 900f)),
    ) { content() }
}

/** The shield mark on a gradient tile. */
@Composable
fun BrandMark(size: Dp) {
    // The corner radius scales with the tile, so a 28.dp mark gets corners of about 7.8.dp.
    // Clipping comes before the background, so the gradient follows the rounded shape.
    Canvas(Modifier.size(size).clip(RoundedCornerShape(size * 0.28f)).background(brandGradient)) { BrandMarkDrawer(this) }
}

@Composable
fun BrandLoader(size: Dp) {
    // The indicator is indeterminate and follows the theme's primary colour, so it only shows that
    // work is under way.
    CircularProgressIndicator(Modifier.size(size), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.5.dp)
}

/** A card surface with a hairline border ([borderColor] when given). */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    radius: Dp = 16.dp,
    borderColor: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape is reused for the clip and the border, so the fill and the outline share the same
    // corners.
    val shape = RoundedCornerShape(radius)
    Column(
        modifier.clip(shape).background(CardFill).border(1.dp, borderColor ?: Line, shape).padding(14.dp),
        content = content,
    )
}

@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier.height(52.dp).clip(shape).background(brandGradient).alpha(if (enabled) 1f else 0.5f)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, a 22.dp spinner replaces the label.
        if (loading) BrandLoader(22.dp)
        else Text(text, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    }
}

@Composable
fun StatusPill(text: String, tone: PillTone) {
    // ACCENT follows the theme; the other tones use fixed colours.
    val c = when (tone) {
        PillTone.OK -> ConnectedGreen
        PillTone.WARN -> WarnAmber
        PillTone.MUTED -> TextMuted
        PillTone.ACCENT -> MaterialTheme.colorScheme.primary
    }
    // Each pill uses one colour three ways: the text, a 14% alpha fill and a 35% alpha outline.
    Text(
        text, color = c, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(CircleShape).background(c.copy(alpha = 0.14f))
            .border(1.dp, c.copy(alpha = 0.35f), CircleShape).padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** A small upper-case label above a section or title. */
@Composable
fun Eyebrow(text: String, color: Color = TextMuted) {
    // The text is upper-cased with the default locale, so callers can pass ordinary case.
    Text(text.uppercase(), color = color, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
}

/** The server's flag: the pak's art for its country, else the emoji flag, else a plain tile. */
@Composable
fun FlagTile(s: Server?, size: Dp = 40.dp) {
    // A null server skips the lookup, and the tile then stays empty.
    val art = s?.let { Pak.flagImage(it.cc) }
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size / 4)).background(CardHi).border(1.dp, LineHi, RoundedCornerShape(size / 4)),
        contentAlignment = Alignment.Center,
    ) {
        // The pak image wins over the emoji flag. With neither, only the bordered tile shows.
        when {
            art != null -> Image(art, s?.country, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // The emoji is half the tile size, so 40.dp gives 20.sp. The non-null assertion holds
            // because the check above is false whenever s is null.
            !s?.flag.isNullOrEmpty() -> Text(s!!.flag, fontSize = (size.value * 0.5f).sp)
        }
    }
}

/** A thin bar filled to [fraction] of its width. */
@Composable
fun UsageBar(fraction: Float, color: Color, modifier: Modifier = Modifier) {
    // The track is always drawn, so an empty bar still shows its outline colour.
    Box(modifier.height(6.dp).clip(CircleShape).background(Line)) {
        // The fraction is clamped, so 1.3 fills the whole bar and -0.2 leaves it empty.
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(6.dp).clip(CircleShape).background(color))
    }
}

/** What the account brings, listed on the sign-in card. */
@Composable
fun PortalFeatures() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(
            "One account for the app, the website and the extension",
            "Your plan, devices and data allowance in one place",
            "Free locations in the browser, no plan needed",
        ).forEach { line ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(ConnectedGreen))
                Spacer(Modifier.width(10.dp))
                Text(line, color = TextHi, fontSize = 13.sp)
            }
        }
    }
}

/** The bottom bar: Home, Servers, Discover and Account (Sign in while signed out). */
@Composable
fun AxpNavBar(selected: Int, loggedIn: Boolean, onSelect: (Int) -> Unit) {
    // The list position is the tab index. Signing in or out swaps only the fourth entry, which
    // stays at index 3.
    val dests = listOf(
        NavDest("Home", Icons.Filled.Home),
        NavDest("Servers", Icons.Filled.Public),
        NavDest("Discover", Icons.Filled.Explore),
        if (loggedIn) NavDest("Account", Icons.Filled.AccountCircle) else NavDest("Sign in", Icons.AutoMirrored.Filled.Login),
    )
    NavigationBar(containerColor = CardFill) {
        dests.forEachIndexed { i, d ->
            NavigationBarItem(
                selected = i == selected, onClick = { onSelect(i) },
                icon = { Icon(d.icon, null) }, label = { Text(d.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.primary, selectedTextColor = TextHi,
                    unselectedIconColor = TextFaint, unselectedTextColor = TextFaint,
                    indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                ),
            )
        }
    }
}
