/*
 * Shows the server-picking step as a lazy list built from UiState.servers, split by each server's
 * up flag. Reachable servers become LocationRow cards that pass the tapped id to onPick, and the
 * rest appear under a "Free locations" heading as FreeRow tiles. Tapping a free tile stores that
 * server in remembered local state, which keeps an AlertDialog open until it is dismissed or its
 * confirm button calls onGetExtension. Highlighting comes from ui.serverId and ui.conn on every
 * recomposition, so the screen never keeps its own record of the pick.
 */
package net.evtenia.vpn.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.evtenia.vpn.Conn
import net.evtenia.vpn.UiState
import net.evtenia.vpn.data.Server

/** Servers step: a list of locations; tapping a reachable one picks it. */
@Composable
fun ServersScreen(
    ui: UiState, modifier: Modifier = Modifier, onPick: (String) -> Unit, onRefresh: () -> Unit, onGetExtension: () -> Unit = {},
) {
    // The free location whose info dialog is showing, if any.
    val freeInfo = remember { mutableStateOf<Server?>(null) }
    // The filter and filterNot pair splits the servers so each one lands in exactly one list. Ids
    // must be unique within each list, because LazyColumn rejects duplicate keys.
    val up = ui.servers.filter { it.up }
    val down = ui.servers.filterNot { it.up }
    BrandBackground(MaterialTheme.colorScheme.primary, modifier) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            item { SectionLabel("Locations") }
            // A row counts as selected when its id equals ui.serverId. The live flag is true for
            // every row while conn is ON, but it only changes a row that is also selected.
            items(up, key = { it.id }) { s -> LocationRow(s, s.id == ui.serverId, ui.conn == Conn.ON, onPick) }
            // The Refresh button depends only on the reachable list, so it still shows when free
            // locations exist but no reachable server does.
            if (up.isEmpty()) {
                item { TextButton(onClick = onRefresh) { Text("Refresh") } }
            }
            if (down.isNotEmpty()) {
                item { SectionLabel("Free locations") }
                // Tapping only records the server in freeInfo, which opens the dialog further
                // down. Nothing is picked and onPick is not called.
                items(down, key = { it.id }) { s -> FreeRow(s) { freeInfo.value = s } }
            }
        }
    }

    // Explains that free locations run in the browser and points to the Firefox extension.
    freeInfo.value?.let { s ->
        AlertDialog(
            onDismissRequest = { freeInfo.value = null },
            containerColor = CardHi,
            icon = { FlagTile(s, 48.dp) },
            title = { Text("${s.country.ifBlank { s.name }} — free", color = TextHi, fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "Free locations are public proxies, so they run in the browser instead of the whole phone. " +
                        "Open AlphaVPN in Firefox for Android with the extension, sign in with this same account and pick " +
                        "\"${s.name}\". Your full-device tunnel here stays on our own servers.",
                    color = TextMuted, fontSize = 13.5.sp, lineHeight = 19.sp,
                )
            },
            confirmButton = { TextButton(onClick = { freeInfo.value = null; onGetExtension() }) { Text("Get the extension") } },
            dismissButton = { TextButton(onClick = { freeInfo.value = null }) { Text("Not now") } },
        )
    }
}

/** One free / browser-only location, shown as a smaller tile with a FREE badge and no load bar. */
@Composable
private fun FreeRow(s: Server, onClick: () -> Unit) {
    // The card takes no enabled flag, so every free tile stays tappable.
    GlassCard(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp).clickable(onClick = onClick),
        radius = 12.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FlagTile(s, 38.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A blank country falls back to the server name, as the dialog title does.
                Text(s.country.ifBlank { s.name }, fontSize = 14.5.sp, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
                // Only a positive latency is shown. For example, 120 gives "120 ms · browser
                // only", while 0 or a negative value gives plain "Browser only".
                Text(
                    if (s.latency > 0) "${s.latency} ms · browser only" else "Browser only",
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            FreeBadge()
        }
    }
}

/**
 * This is the header used for both sections. It wraps Eyebrow in fixed side, top and bottom
 * padding.
 */
@Composable
private fun SectionLabel(text: String) {
    Box(Modifier.padding(start = 22.dp, top = 10.dp, end = 22.dp, bottom = 8.dp)) { Eyebrow(text) }
}

@Composable
private fun LocationRow(s: Server, selected: Boolean, live: Boolean, onPick: (String) -> Unit) {
    // The ring colour works at two levels: green at 55% alpha for the connected pick, the primary
    // colour for a pick that is not yet connected, and null for every other row.
    val ring = when {
        selected && live -> ConnectedGreen.copy(.55f)
        selected -> MaterialTheme.colorScheme.primary.copy(.55f)
        else -> null
    }
    // A server that is not up is drawn at half opacity and its click is disabled, so onPick is not
    // called for it.
    GlassCard(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 5.dp).alpha(if (s.up) 1f else 0.5f)
            .clickable(enabled = s.up) { onPick(s.id) },
        radius = 14.dp, borderColor = ring,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FlagTile(s)
            Spacer(Modifier.width(13.dp))
            Column(Modifier.weight(1f)) {
                Text(s.name, fontSize = 15.5.sp, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
                // A blank where falls back to the raw endpoint.
                Text(s.where.ifBlank { s.endpoint }, fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (s.up) {
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Load is read as a percentage and clamped to 0 through 1 for the bar. For
                        // example, 85 gives 0.85, which is above 0.8, so the bar turns amber. A
                        // load of 130 fills the bar while the text still says "130% load".
                        val f = (s.load / 100f).coerceIn(0f, 1f)
                        UsageBar(f, if (f > .8f) WarnAmber else ConnectedGreen, Modifier.weight(1f))
                        Spacer(Modifier.width(8.dp))
                        Text("${s.load}% load", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                } else Text("Offline", fontSize = 11.5.sp, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.width(10.dp))
            // Only one trailing item shows, chosen in this order. The 24 dp spacer matches the
            // default icon size, so unselected rows keep the same text width as a row showing the
            // check icon.
            when {
                selected && live -> StatusPill("Connected", PillTone.OK)
                selected -> Icon(Icons.Filled.CheckCircle, "Selected", tint = MaterialTheme.colorScheme.primary)
                else -> Spacer(Modifier.size(24.dp))
            }
        }
    }
}
