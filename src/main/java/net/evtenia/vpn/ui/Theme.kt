package net.evtenia.vpn.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.evtenia.vpn.R
import net.evtenia.vpn.data.Pak

/**
 * Private default; screens should read the primary colour from MaterialTheme, because the pak's
 * "accent" may replace this.
 */
private val AccentBlue = Color(0xFF3D7BFF)

/**
 * Also used as surfaceContainerLow, so the lowest container blends into the background.
 */
val BgDeep = Color(0xFF0A0F1D) // very dark navy (app background)
val BgTop = Color(0xFF0E1528)  // slightly lighter navy
val CardFill = Color(0xFF121827) // dark slate card surface
val CardHi = Color(0xFF171E2E)   // brighter slate
val Line = Color(0xFF1B2232)     // hairline
val LineHi = Color(0xFF2A3142)   // lighter hairline
val TextHi = Color(0xFFEEF2FB)   // near-white
val TextMuted = Color(0xFF94A0B8) // muted text
val TextFaint = Color(0xFF5F6B85) // dim slate

val ConnectedGreen = Color(0xFF22C55E)
val WarnAmber = Color(0xFFF5A524)
/**
 * Default only; the pak's "err" colour takes its place as the scheme's error.
 */
private val ErrRed = Color(0xFFF05252)

/** Inter at each weight, selected through its variable weight axis. */
val Inter = FontFamily(
    Font(R.font.inter, weight = FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.inter, weight = FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.inter, weight = FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.inter, weight = FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.inter, weight = FontWeight.ExtraBold, variationSettings = FontVariation.Settings(FontVariation.weight(800))),
)
// The stock Material type scale.
private val Base = Typography()
/**
 * The stock Material type scale pointed at Inter, at its stock metrics — so the role names
 * (headline/title/body/label) stay truthful while every face becomes Inter.
 */
private fun inter(style: TextStyle) = style.copy(fontFamily = Inter)

/**
 * The arguments are positional, so they must stay in Typography's constructor order (display,
 * headline, title, body, label, each large to small), or roles get swapped.
 */
private val InterTypography = Typography(
    inter(Base.displayLarge), inter(Base.displayMedium), inter(Base.displaySmall),
    inter(Base.headlineLarge), inter(Base.headlineMedium), inter(Base.headlineSmall),
    inter(Base.titleLarge), inter(Base.titleMedium), inter(Base.titleSmall),
    inter(Base.bodyLarge), inter(Base.bodyMedium), inter(Base.bodySmall),
    inter(Base.labelLarge), inter(Base.labelMedium), inter(Base.labelSmall),
)

/**
 * ONE fixed DARK scheme for the whole app: primary = accent blue, background = deep bg,
 * surfaces/containers = card, hairlines = line.
 */
private val ExtensionDark = darkColorScheme(
    primary = AccentBlue, onPrimary = Color.White,
    primaryContainer = AccentBlue.copy(alpha = 0.16f), onPrimaryContainer = TextHi,
    secondary = Color(0xFF7A5CFF), onSecondary = Color.White,
    background = BgDeep, onBackground = TextHi,
    surface = CardFill, onSurface = TextHi,
    surfaceVariant = CardHi, onSurfaceVariant = TextMuted,
    surfaceTint = Color.Transparent,
    error = ErrRed, onError = Color.White,
    outline = LineHi, outlineVariant = Line,
    surfaceContainer = CardFill, surfaceContainerHigh = CardHi, surfaceContainerHighest = CardHi,
    surfaceContainerLow = BgDeep,
)

// How rounded each size of surface is.
private val ExtensionShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(11.dp),
    medium = RoundedCornerShape(13.dp),
    large = RoundedCornerShape(18.dp),
    extraLarge = RoundedCornerShape(26.dp),
)

// Wraps `content` in MaterialTheme with the dark scheme (accent and error colours taken from the pak), Inter and the shapes above.
@Composable
fun AlphaVpnTheme(dark: Boolean = true, content: @Composable () -> Unit) {
    // AccentBlue is the fallback Pak.color is given for the "accent" key.
    val accent = Pak.color("accent", AccentBlue)
    // primaryContainer is rebuilt from `accent` so it follows an override; left alone it would
    // stay AccentBlue at 16% alpha.
    val scheme = ExtensionDark.copy(
        primary = accent,
        primaryContainer = accent.copy(alpha = 0.16f),
        error = Pak.color("err", ErrRed),
    )
    MaterialTheme(
        colorScheme = scheme,
        typography = InterTypography,
        shapes = ExtensionShapes,
        content = content,
    )
}
