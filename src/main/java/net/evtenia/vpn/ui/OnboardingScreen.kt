/*
 * Shows a four-slide onboarding pager over a branded background. The header, dot indicator and
 * action buttons sit around a HorizontalPager whose pages are drawn by OnboardingPageContent from
 * the slide list and the current UiState. The current page index drives three things: the
 * background accent colour, which dot is widened, and whether the bottom area offers Continue or
 * the account choices. The slide-art composables below draw their illustrations with Compose
 * primitives only, either looping animations or rows built from server lists.
 */
package net.evtenia.vpn.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import net.evtenia.vpn.UiState
import net.evtenia.vpn.data.Server

/**
 * Entry point of the flow: onPortal is handed to both the sign-up and log-in actions, onSkip
 * serves both Skip and guest, and startPage sets the page the pager opens on.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OnboardingScreen(
    ui: UiState,
    onPortal: (register: Boolean) -> Unit,
    onSkip: () -> Unit,
    startPage: Int = 0,
) {
    // The list order is the page order, and the final entry is the one that switches the screen
    // into its account-choice layout.
    val slides = listOf(
        Slide(
            "Welcome to AlphaVPN", "Private, secure internet in one tap",
            "Every app on this phone goes through an encrypted tunnel — " +
                "on café Wi-Fi, at the airport, everywhere.", brandBlue,
        ),
        Slide(
            "Locations", "Appear wherever you need to be",
            "Pick a location and switch any time. Live load tells you which one is fastest right now.",
            ConnectedGreen,
        ),
        Slide(
            "Free locations", "Free proxies, built in",
            "Free locations work in Firefox with the AlphaVPN extension — no plan needed. The full-device tunnel is on our own servers.",
            WarnAmber,
        ),
        Slide(
            "Plans", "Start free. Upgrade when you need more",
            "More data, more devices and networks that block ordinary VPNs. " +
                "Your plan is the same on the app, the website and the extension.", brandViolet,
        ),
    )
    // The page count is read from the same list, so adding or removing a Slide changes the pager,
    // the dot count and the last-page check together.
    val pager = rememberPagerState(initialPage = startPage, pageCount = { slides.size })
    val scope = rememberCoroutineScope()
    // With four slides this is true only on index 3.
    val last = pager.currentPage == slides.lastIndex
    // Crossfades the background accent over 500 ms whenever the current page changes, instead of
    // snapping to the new slide's glow colour.
    val glow by animateColorAsState(slides[pager.currentPage].glow, tween(500), label = "obglow")

    BrandBackground(accent = glow) {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding(),
        ) {
            // ---------- header: logo + Skip ----------
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BrandMark(size = 30.dp)
                Spacer(Modifier.width(10.dp))
                Text("AlphaVPN", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, color = TextHi)
                Spacer(Modifier.weight(1f))
                // Skip is hidden on the final slide, where "Continue as guest" offers the same
                // exit through onSkip.
                if (!last) TextButton(onClick = onSkip) {
                    Text("Skip", color = TextMuted, fontWeight = FontWeight.SemiBold)
                }
            }

            // ---------- slides ----------
            val pageContent = OnboardingPageContent(slides, ui)
            // The weight gives the pager all the height left between the header and the dots, so
            // the art and text flex while the controls stay fixed.
            HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
                with(pageContent) { Page(page) }
            }

            // ---------- pager dots ----------
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // The current page's dot animates from a 7 dp circle to a 22 dp pill and back. The
                // animation call is safe inside repeat because the slide count, and so the call
                // order, is fixed.
                repeat(slides.size) { i ->
                    val w by animateDpAsState(
                        if (i == pager.currentPage) 22.dp else 7.dp, label = "dot")
                    Box(
                        Modifier.padding(horizontal = 3.dp).height(7.dp).width(w).clip(CircleShape)
                            .background(if (i == pager.currentPage) MaterialTheme.colorScheme.primary else LineHi),
                    )
                }
            }

            // ---------- actions ----------
            Column(modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 22.dp)) {
                if (!last) {
                    // Continue receives the remembered scope along with the pager state, because
                    // scrolling a pager is a suspending call that must run in a coroutine.
                    GradientButton("Continue", ScrollToNextPage(scope, pager), Modifier.fillMaxWidth())
                    // reserves room below the single button on the feature slides
                    Spacer(Modifier.height(58.dp))
                } else {
                    // The final slide offers three exits: sign-up and log-in both go through
                    // onPortal via separate action wrappers, and guest reuses onSkip.
                    GradientButton("Create a free account",
                        PortalSignUpAction(onPortal), Modifier.fillMaxWidth())
                    Spacer(Modifier.height(10.dp))
                    OutlinedButton(
                        onClick = PortalSignInAction(onPortal),
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(1.dp, LineHi),
                    ) { Text("Log in", fontWeight = FontWeight.Bold, color = TextHi) }
                    TextButton(onClick = onSkip, modifier = Modifier.fillMaxWidth()) {
                        Text("Continue as guest", color = TextFaint, fontWeight = FontWeight.Medium, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/** Pill used by [ShieldArt] to label the tunnel's guarantees. */
@Composable
private fun Chip(icon: ImageVector, text: String, modifier: Modifier = Modifier,
    tint: Color = ConnectedGreen) {
    // Modifier order matters: clipping and filling come before the border, and the padding comes
    // last, so the label sits inside the outline.
    Row(
        modifier = modifier.clip(CircleShape).background(CardHi).border(1.dp, LineHi, CircleShape)
            .padding(horizontal = 11.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, modifier = Modifier.size(14.dp), tint = tint)
        Spacer(Modifier.width(6.dp))
        Text(text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = TextHi)
    }
}

// ---------- slide art (lightweight, Compose-only) ----------

/**
 * Slide-1 art: the brand shield in a ring of three expanding, fading
 * shockwaves.
 */
@Composable
internal fun ShieldArt() {
    // One linear 0→1 phase repeats every 2.6 s. Every ring is derived from it, so the rings never
    // drift apart.
    val inf = rememberInfiniteTransition(label = "sh")
    val pulse by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(2600, easing = LinearEasing)), label = "p")
    Box(contentAlignment = Alignment.Center) {
        // three staggered rings spreading outward from the shield
        Box(Modifier.size(250.dp).drawBehind {
            // The offsets put the rings a third of a cycle apart, so one ring is always starting
            // as another fades out.
            listOf(0f, 0.33f, 0.66f).forEach { off ->
                val p = (pulse + off) % 1f
                // The modulo wraps each ring back to small and visible. For example, at pulse 0.8
                // the 0.33 ring has p = 0.13, giving alpha (1 − 0.13) × 0.32 ≈ 0.28 and radius 125
                // dp × (0.42 + 0.58 × 0.13) ≈ 62 dp. At p near 1 the ring reaches the full 125 dp
                // and becomes invisible.
                val a = (1f - p) * 0.32f
                drawCircle(
                    brandBlue.copy(alpha = a),
                    radius = (size.minDimension / 2f) * (0.42f + 0.58f * p),
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        })
        // The mark is drawn after the ring box, so it sits on top of the shockwaves.
        BrandMark(size = 118.dp)

        // the three trust pillars, floating around the shield
        Chip(Icons.Filled.Lock, "Encrypted",
            Modifier.align(Alignment.TopStart).offset(x = (-6).dp, y = 30.dp))
        // Each chip is aligned to a corner and then nudged by a small offset, so the chips sit
        // around the shield rather than in a row.
        Chip(Icons.Filled.VisibilityOff, "No-logs",
            Modifier.align(Alignment.BottomEnd).offset(x = 6.dp, y = (-26).dp))
        Chip(Icons.Filled.Bolt, "WireGuard fast",
            Modifier.align(Alignment.TopEnd).offset(x = 10.dp, y = 4.dp))
    }
}

/** Slide-2 art: a slowly rotating globe ringed with server tiles. */
@Composable
internal fun GlobeArt(servers: List<Server>) {
    val inf = rememberInfiniteTransition(label = "gl")
    // A full turn every 30 s is 12 degrees per second. Only the globe box below is rotated; the
    // centre icon and server tiles stay upright.
    val spin by inf.animateFloat(0f, 360f, infiniteRepeatable(tween(30_000, easing = LinearEasing)), label = "s")
    Box(Modifier.size(width = 310.dp, height = 260.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.size(210.dp).rotate(spin).drawBehind {
            // globe wash, outline, a meridian and the equator
            drawCircle(Brush.radialGradient(listOf(ConnectedGreen.copy(alpha = 0.22f), Color.Transparent),
                center = center, radius = size.minDimension / 2), )
            // The outline radius is inset by 6 pixels from the half-size. The meridian ellipse
            // then uses 62% of that radius horizontally.
            val r = size.minDimension / 2 - 6
            drawOval(ConnectedGreen.copy(alpha = 0.30f), topLeft = Offset(center.x - r, center.y - r),
                size = Size(2 * r, 2 * r), style = Stroke(1.dp.toPx()))
            drawOval(ConnectedGreen.copy(alpha = 0.30f), topLeft = Offset(center.x - r * 0.62f, center.y - r),
                size = Size(r * 1.24f, 2 * r), style = Stroke(1.dp.toPx()))
            drawLine(ConnectedGreen.copy(alpha = 0.22f), Offset(6.dp.toPx(), center.y), Offset(size.width - 6.dp.toPx(), center.y), 1.dp.toPx())
        })
        Icon(Icons.Filled.Public, null, modifier = Modifier.size(54.dp), tint = ConnectedGreen)
        // There are four fixed tile positions, chosen by index modulo four. A fifth server (index
        // 4) lands on the first spot at (−88, −96) dp, on top of the first tile.
        val spots = listOf((-88).dp to (-96).dp, 84.dp to (-52).dp, (-92).dp to 58.dp, 80.dp to 100.dp)
        servers.forEachIndexed { i, s ->
            val (x, y) = spots[i % spots.size]
            Row(
                modifier = Modifier.offset(x, y).clip(CircleShape).background(CardHi)
                    .border(1.dp, LineHi, CircleShape).padding(start = 4.dp, top = 4.dp, end = 11.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FlagTile(s = s, size = 24.dp)
                Spacer(Modifier.width(7.dp))
                // Servers with a blank country label fall back to their name.
                Text(s.country.ifBlank { s.name }, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = TextHi)
            }
        }
    }
}

/** Slide-3 art: the free-proxy locations. */
@Composable
internal fun FreeArt(free: List<Server>) {
    Column(Modifier.width(280.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        // three placeholder rows while the list is empty
        val rows: List<Server?> = free.ifEmpty { List(3) { null } }
        rows.forEach { s ->
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(CardFill).border(1.dp, Line, RoundedCornerShape(14.dp)).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FlagTile(s = s, size = 34.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(s?.country ?: "Free location", fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, color = TextHi)
                    // Latency shows only when positive. For example, 42 gives "42 ms · in
                    // Firefox", while 0 or a placeholder row shows just "in Firefox".
                    Text((if (s != null && s.latency > 0) "${s.latency} ms · " else "") + "in Firefox",
                        fontSize = 11.5.sp, color = TextMuted)
                }
                FreeBadge()
            }
        }
    }
}

/** Slide-4 art: three plan cards fanned out, Pro lifted and in the brand gradient. */
@Composable
internal fun PlansArt() {
    // The negative spacing overlaps neighbouring cards by 18 dp to form the fan.
    Row(horizontalArrangement = Arrangement.spacedBy((-18).dp), verticalAlignment = Alignment.CenterVertically) {
        MiniPlan("Free", "$0", false, Modifier.rotate(-7f))
        // Pro is the only highlighted card and is raised 10 dp instead of rotated, so it reads as
        // the centre of the fan.
        MiniPlan("Pro", "Best", true, Modifier.offset(y = (-10).dp))
        MiniPlan("Plus", "More", false, Modifier.rotate(7f))
    }
}

/**
 * A miniature plan card. When hi is set, it gets the brighter fill, a thicker blue-to-violet
 * border and a violet icon. The plain border is written as a two-stop gradient of one colour so
 * that both branches pass a Brush to the same border call.
 */
@Composable
private fun MiniPlan(name: String, tag: String, hi: Boolean, modifier: Modifier) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = modifier.width(108.dp).clip(shape)
            .background(if (hi) CardHi else CardFill)
            .border(if (hi) 1.5.dp else 1.dp,
                if (hi) Brush.linearGradient(listOf(brandBlue, brandViolet))
                else Brush.linearGradient(listOf(Line, Line)), shape)
            .padding(14.dp),
    ) {
        Icon(Icons.Filled.WorkspacePremium, null, modifier = Modifier.size(20.dp),
            tint = if (hi) brandViolet else TextFaint)
        Spacer(Modifier.height(8.dp))
        Text(name, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = TextHi)
        Text(tag, fontSize = 12.sp, color = TextMuted)
        Spacer(Modifier.height(10.dp))
        // Three placeholder bars stand in for feature lines, with the last one at 60% width.
        repeat(3) { i ->
            Box(Modifier.padding(vertical = 3.dp).height(5.dp)
                .fillMaxWidth(if (i == 2) 0.6f else 1f).clip(CircleShape).background(Line))
        }
    }
}

/** The amber "★ FREE" pill shared with the free-locations list. */
@Composable
fun FreeBadge() {
    // Public rather than private, so the same pill can appear outside onboarding. Both the tint
    // and the outline come from the amber colour at low alpha.
    Row(
        modifier = Modifier.clip(CircleShape).background(WarnAmber.copy(alpha = 0.14f))
            .border(1.dp, WarnAmber.copy(alpha = 0.35f), CircleShape).padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("★", fontSize = 9.sp, color = WarnAmber)
        Spacer(Modifier.width(4.dp))
        Text("FREE", fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.8.sp, color = WarnAmber)
    }
}
