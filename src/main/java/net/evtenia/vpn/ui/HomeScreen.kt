/*
 * Draws the Home tab from one UiState: a header with the plan crest and profile icon, the connect
 * button over a globe, the chosen location, live traffic with a small rate graph, the data
 * allowance, a warning when the OpenVPN app is missing, and the newest blog post. The connected,
 * busy and idle cases are worked out once at the top, and the button ring, label and background
 * glow all follow them. The allowance prefers status values over account values field by field.
 * Apart from a per-second timer kept while connected, the screen holds no state and hands every
 * action to its callbacks.
 */
package net.evtenia.vpn.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import net.evtenia.vpn.Conn
import net.evtenia.vpn.UiState
import net.evtenia.vpn.data.Pak
import net.evtenia.vpn.data.humanBytes
import net.evtenia.vpn.vpn.OpenVpnBridge

/** Home: connection status, the connect button, the chosen server, live traffic and data left. */
@Composable
fun HomeScreen(
    ui: UiState,
    modifier: Modifier = Modifier,
    onConnect: () -> Unit,
    onSelectServer: () -> Unit = HomeEmptyCallback1,
    onOpenPlans: () -> Unit = HomeEmptyCallback2,
    onRefresh: () -> Unit = HomeEmptyCallback3,
    onTapCrest: () -> Unit = HomeEmptyCallback4,
    onTapProfile: () -> Unit = HomeEmptyCallback5,
    onOpenDiscover: () -> Unit = {},
) {
    // A connecting state counts as busy, and so does the view model's own busy flag in any state.
    val on = ui.conn == Conn.ON
    val busy = ui.conn == Conn.CONNECTING || ui.busy
    // The server is null when serverId matches none of the loaded servers, and the card then asks
    // the user to choose a location.
    val server = ui.servers.find { it.id == ui.serverId }
    // The top glow is green while connected and blue otherwise.
    BrandBackground(if (on) ConnectedGreen else brandBlue, modifier) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ---------- header ----------
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                BrandMark(28.dp)
                Spacer(Modifier.width(10.dp))
                with(BrandHeaderStatus(on, busy)) { invoke() }
                Spacer(Modifier.weight(1f))
                // Takes the account's plan name, then the status plan name if it is not blank,
                // else "Free". A blank account plan name is shown as it is.
                val plan = ui.account?.planName ?: ui.status?.planName?.ifBlank { null } ?: "Free"
                Row(Modifier.clip(CircleShape).clickable(onClick = onTapCrest).padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.WorkspacePremium, "Plan", tint = brandViolet, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(plan, color = TextHi, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                Icon(Icons.Filled.AccountCircle, "Profile", tint = TextMuted,
                    modifier = Modifier.size(30.dp).clip(CircleShape).clickable(onClick = onTapProfile))
            }

            // ---------- connect button over the globe ----------
            Box(Modifier.fillMaxWidth().height(250.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(240.dp)) { GlobeArtDraw(this) }
                // Connected takes precedence over busy, and busy over idle. The label below uses
                // the same order, so the colour and the words always agree.
                val ring = if (on) ConnectedGreen else if (busy) WarnAmber else brandBlue
                Box(
                    Modifier.size(130.dp).clip(CircleShape).background(CardHi)
                        .border(3.dp, ring, CircleShape).clickable(onClick = onConnect),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.PowerSettingsNew, null, tint = ring, modifier = Modifier.size(40.dp))
                        Text(if (on) "Disconnect" else if (busy) "Connecting…" else "Connect",
                            color = TextHi, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                }
            }
            if (on) {
                // The counter lives only while this branch stays composed. Leaving the ON state
                // drops it, and the next connection counts from a fresh value.
                val since = remember(HomeSinceState)
                // Keyed on Unit, the loop starts once per entry into this branch and is cancelled
                // when the branch leaves composition.
                LaunchedEffect(Unit) { while (true) { delay(1000); since.longValue += 1 } }
                val s = since.longValue
                // Splits seconds into hours, minutes and seconds. For example 3725 gives
                // "01:02:05", and hours above 99 simply widen the first field.
                Text("Connected for %02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60), color = ConnectedGreen,
                    fontSize = 13.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
            }

            // ---------- chosen server ----------
            GlassCard(Modifier.fillMaxWidth().clickable(onClick = onSelectServer)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FlagTile(server)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Eyebrow("Location")
                        Text(server?.name ?: "Choose a location", color = TextHi, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        if (server != null && server.where.isNotBlank()) Text(server.where, color = TextMuted, fontSize = 12.sp)
                    }
                    // Only the exact string "openvpn" shows the OpenVPN pill. Any other value,
                    // including an empty one, shows WireGuard.
                    StatusPill(if (ui.proto == "openvpn") "OpenVPN" else "WireGuard", PillTone.ACCENT)
                }
            }

            // ---------- live traffic ----------
            GlassCard(Modifier.fillMaxWidth()) {
                Eyebrow(Pak.s("home.traffic", "Traffic"))
                Spacer(Modifier.height(8.dp))
                Row {
                    Column(Modifier.weight(1f)) {
                        // The rates are already per second. The running totals are converted to
                        // Double for humanBytes.
                        Text("↓ ${humanBytes(ui.rxRate)}/s", color = TextHi, fontWeight = FontWeight.Bold)
                        Text("${humanBytes(ui.rx.toDouble())} received", color = TextMuted, fontSize = 12.sp)
                    }
                    Column(Modifier.weight(1f)) {
                        Text("↑ ${humanBytes(ui.txRate)}/s", color = TextHi, fontWeight = FontWeight.Bold)
                        Text("${humanBytes(ui.tx.toDouble())} sent", color = TextMuted, fontSize = 12.sp)
                    }
                }
                // A line needs at least two points, so the graph appears only after the second
                // sample.
                if (ui.rateHistory.size > 1) {
                    Spacer(Modifier.height(8.dp))
                    val accent = MaterialTheme.colorScheme.primary
                    Canvas(Modifier.fillMaxWidth().height(48.dp)) {
                        // The tallest sample sets the scale, with a floor of 1.0 so an all-zero
                        // history neither divides by zero nor hides the line.
                        val top = ui.rateHistory.max().coerceAtLeast(1.0)
                        // Samples are spread evenly across the width. For example 5 samples on
                        // 400px put points 100px apart.
                        val step = size.width / (ui.rateHistory.size - 1)
                        // Each pair of neighbours becomes one segment. The y-axis is flipped, so
                        // the top sample reaches the upper edge and a zero sample sits on the
                        // bottom edge.
                        ui.rateHistory.zipWithNext().forEachIndexed { i, (a, b) ->
                            drawLine(accent, Offset(i * step, size.height * (1 - (a / top).toFloat())),
                                Offset((i + 1) * step, size.height * (1 - (b / top).toFloat())), 2.dp.toPx())
                        }
                        // The frame is drawn last so it stays on top of the line.
                        drawRect(LineHi, style = Stroke(1f))
                    }
                }
            }

            // ---------- data allowance ----------
            val unlimited = ui.status?.unlimitedData ?: ui.account?.unlimitedData ?: false
            // Each field prefers the live status and falls back to the account on its own, so the
            // values can come from different sources.
            val used = ui.status?.dataUsed ?: ui.account?.dataUsed ?: 0.0
            val cap = ui.status?.dataCap ?: ui.account?.dataCap ?: 0.0
            val over = ui.status?.overCap ?: ui.account?.overCap ?: false
            // The card is shown only for unlimited plans or a positive cap. This also keeps the
            // division below from running with a zero cap.
            if (unlimited || cap > 0) GlassCard(Modifier.fillMaxWidth()) {
                Eyebrow("Data")
                Spacer(Modifier.height(6.dp))
                if (unlimited) Text("Unlimited data", color = TextHi, fontWeight = FontWeight.SemiBold)
                else {
                    Text("${humanBytes(used)} of ${humanBytes(cap)}", color = TextHi, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    // For example 7.5e9 used of a 10e9 cap gives 0.75. Overuse above 1 is clamped
                    // by UsageBar.
                    UsageBar((used / cap).toFloat(), if (over) MaterialTheme.colorScheme.error else ConnectedGreen, Modifier.fillMaxWidth())
                }
                // Over-cap is read separately from used/cap, so the prompt follows the flag and
                // not the bar.
                if (over) TextButton(onClick = onOpenPlans) { Text("Data cap reached — see plans") }
            }

            // ---------- OpenVPN for Android missing ----------
            if (ui.openvpnAppMissing) {
                // The context is read during composition, because onClick runs outside it where
                // LocalContext cannot be read.
                val ctx = LocalContext.current
                GlassCard(Modifier.fillMaxWidth(), borderColor = WarnAmber) {
                    Text("OpenVPN for Android is not installed", color = TextHi, fontWeight = FontWeight.SemiBold)
                    Text("This location needs it for the OpenVPN protocol.", color = TextMuted, fontSize = 12.sp)
                    TextButton(onClick = {
                        runCatching { ctx.startActivity(OpenVpnBridge(ctx).installIntent()) }
                    }) { Text("Get OpenVPN for Android") }
                }
            }

            // ---------- newest article ----------
            val post = ui.feed?.posts?.firstOrNull()
            // Only the first post is shown. With no feed or no posts, a Refresh button shows in
            // its place.
            if (post != null) {
                GlassCard(Modifier.fillMaxWidth().clickable(onClick = onOpenDiscover)) {
                    Eyebrow("From the blog", MaterialTheme.colorScheme.primary)
                    Text(post.title, color = TextHi, fontWeight = FontWeight.SemiBold)
                }
            } else {
                TextButton(onClick = onRefresh) { Text("Refresh") }
            }
            // Bottom padding keeps the last card off the screen edge when scrolled to the end.
            Spacer(Modifier.height(12.dp))
        }
    }
}
