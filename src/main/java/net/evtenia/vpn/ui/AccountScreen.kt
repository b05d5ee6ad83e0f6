/*
 * Renders the account area as two segments over one Column, chosen by a saveable index where 0 is
 * Account and 1 is Plans. AccountScreen owns the index, switches it to Plans when plansFirst is
 * set, and asks for plans through onPlans the first time Plans shows while the list is empty.
 * AccountDetails draws cards from UiState.account and falls back to the email alone when no
 * account is held. PlansList marks the plan whose name matches the account's plan. Every action is
 * passed up through callbacks, and nothing here changes state apart from the segment index.
 */
package net.evtenia.vpn.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import net.evtenia.vpn.UiState
import net.evtenia.vpn.data.Account
import net.evtenia.vpn.data.Plan
import net.evtenia.vpn.data.humanBytes

/** Account and Plans, two segments; with [plansFirst] it opens on Plans. */
@Composable
fun AccountScreen(
    ui: UiState,
    modifier: Modifier = Modifier,
    onPlans: () -> Unit,
    onBuy: (String) -> Unit,
    onLogout: () -> Unit,
    plansFirst: Boolean = false,
    onRevoke: (String) -> Unit = {},
    onRelease: () -> Unit = {},
    onAutoConnect: (Boolean) -> Unit = {},
    onVpnSettings: () -> Unit = {},
    onNotificationSettings: () -> Unit = {},
    onSupport: () -> Unit = {},
    onShare: () -> Unit = {},
    onExtension: () -> Unit = {},
) {
    // rememberSaveable keeps the chosen segment across recreation of the activity, such as a
    // rotation.
    val seg = rememberSaveable { mutableIntStateOf(0) }
    // The effect is keyed on plansFirst, so it runs again only when the flag changes. A false
    // value never moves the user back to Account.
    LaunchedEffect(plansFirst) { if (plansFirst) SelectPlansSegment(seg)() }
    // The plans load on first view of the Plans segment when none are held yet.
    LaunchedEffect(seg.intValue) { if (seg.intValue == 1 && ui.plans.isEmpty()) onPlans() }
    // The violet glow sets this screen apart from Home, which uses blue or green.
    BrandBackground(brandViolet, modifier) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            val pick = SegmentChangeListener(seg)
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // The list position is the segment index, and itemShape(i, 2) rounds only the
                // outer ends of the two buttons.
                listOf("Account", "Plans").forEachIndexed { i, label ->
                    SegmentedButton(seg.intValue == i, { pick(i) }, SegmentedButtonDefaults.itemShape(i, 2)) { Text(label) }
                }
            }
            // Only one segment is composed at a time, so switching away drops the other segment's
            // content.
            if (seg.intValue == 1) PlansList(ui, onBuy)
            else AccountDetails(ui, onRevoke, onRelease, onAutoConnect, onVpnSettings, onNotificationSettings,
                onSupport, onShare, onExtension, onLogout)
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Turns epoch seconds into milliseconds for Date and formats a medium date in the device's default
 * locale and time zone.
 */
private fun day(epochSeconds: Long) = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(epochSeconds * 1000))

@Composable
private fun AccountDetails(
    ui: UiState, onRevoke: (String) -> Unit, onRelease: () -> Unit, onAutoConnect: (Boolean) -> Unit,
    onVpnSettings: () -> Unit, onNotificationSettings: () -> Unit, onSupport: () -> Unit, onShare: () -> Unit,
    onExtension: () -> Unit, onLogout: () -> Unit,
) {
    val a: Account? = ui.account
    GlassCard(Modifier.fillMaxWidth()) {
        Eyebrow("Account")
        // Prefers the account's email, then the email held in UiState, then an empty line.
        Text(a?.email ?: ui.email ?: "", color = TextHi, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (a != null) {
            if (a.name.isNotBlank()) Text(a.name, color = TextMuted, fontSize = 13.sp)
            // Verified and paid pills appear only when account details are loaded.
            StatusPill(if (a.verified) "Verified" else "Not verified", if (a.verified) PillTone.OK else PillTone.WARN)
        }
    }
    if (a != null) {
        GlassCard(Modifier.fillMaxWidth()) {
            Eyebrow("Plan")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(a.planName, color = TextHi, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                StatusPill(if (a.paid) "Paid" else "Free", if (a.paid) PillTone.OK else PillTone.MUTED)
            }
            when {
                // A days-left count takes precedence over a renewal date. With neither a count nor
                // a positive expiry, no line is shown.
                a.daysLeft != null -> Text("${a.daysLeft} days left", color = TextMuted, fontSize = 12.sp)
                a.expires > 0 -> Text("Renews ${day(a.expires)}", color = TextMuted, fontSize = 12.sp)
            }
        }
        GlassCard(Modifier.fillMaxWidth()) {
            Eyebrow("Data")
            when {
                a.unlimitedData -> Text("Unlimited data", color = TextHi, fontWeight = FontWeight.SemiBold)
                else -> {
                    // Limited plans only: the used/cap text, then the bar below it.
                    Text("${humanBytes(a.dataUsed)} of ${humanBytes(a.dataCap)} used", color = TextHi, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    // Fraction of the cap used, for example 2.5e9 of 10e9 gives 0.25. A cap of
                    // zero gives 0 instead of dividing by it, and UsageBar clamps values above 1.
                    val f = if (a.dataCap > 0) (a.dataUsed / a.dataCap).toFloat() else 0f
                    UsageBar(f, if (a.overCap) MaterialTheme.colorScheme.error else ConnectedGreen, Modifier.fillMaxWidth())
                }
            }
            // The over-cap note is shown whether or not the plan is unlimited.
            if (a.overCap) Text("Over the data cap", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            // A period end of zero or less is treated as unset and hidden.
            if (a.periodEnds > 0) Text("Period ends ${day(a.periodEnds)}", color = TextMuted, fontSize = 12.sp)
        }
        GlassCard(Modifier.fillMaxWidth()) {
            Eyebrow("Devices")
            a.devices.forEach { d ->
                Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(d.name, color = TextHi, fontWeight = FontWeight.SemiBold)
                        // Joins platform, address and presence, dropping blank parts. For example
                        // platform "android", an empty address and online gives "android ·
                        // online". A device that is not online shows its last-seen date when that
                        // is positive, else "offline".
                        Text(listOf(d.platform, d.address, if (d.online) "online" else if (d.lastSeen > 0) "last seen ${day(d.lastSeen)}" else "offline")
                            .filter { it.isNotBlank() }.joinToString(" · "), color = TextMuted, fontSize = 12.sp)
                    }
                    TextButton(onClick = RevokeDeviceAction(onRevoke, d)) { Text("Revoke") }
                }
            }
            // Shows the account's own counts and does not count the rows above.
            Text("${a.devicesLeft} of ${a.deviceLimit} devices left", color = TextMuted, fontSize = 12.sp)
            TextButton(onClick = onRelease) { Text("Sign out this device") }
        }
    }
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Auto-connect", color = TextHi, modifier = Modifier.weight(1f))
            Switch(ui.autoConnect, onAutoConnect)
        }
        listOf(
            "System VPN settings" to onVpnSettings, "Notification settings" to onNotificationSettings,
            "Support" to onSupport, "Share the app" to onShare, "Browser extension" to onExtension,
        ).forEach { (label, action) ->
            Text(label, color = TextHi, modifier = Modifier.fillMaxWidth().clickable(onClick = action).padding(vertical = 10.dp))
        }
        // The content pak version is shown only when UiState holds one.
        if (ui.pak.isNotBlank()) Text("Content pak v${ui.pak}", color = TextFaint, fontSize = 11.sp)
    }
    GradientButton("Log out", onLogout, Modifier.fillMaxWidth())
}

@Composable
private fun PlansList(ui: UiState, onBuy: (String) -> Unit) {
    // While the list is empty only this line shows, because the loop below draws nothing.
    if (ui.plans.isEmpty()) Text("Loading plans…", color = TextFaint, fontSize = 13.sp)
    ui.plans.forEach { p: Plan ->
        val current = ui.account?.planName.equals(p.name, ignoreCase = true)
        GlassCard(Modifier.fillMaxWidth(), borderColor = if (current) brandViolet else null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.name, color = TextHi, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (current) StatusPill("Current", PillTone.ACCENT)
            }
            // Formats with the default locale, so 4.5, "EUR" and "month" give "4.50 EUR / month",
            // or "4,50" where a comma is the decimal mark.
            Text("%.2f %s / %s".format(p.price, ui.currency, p.period), color = TextHi, fontWeight = FontWeight.SemiBold)
            // Devices always appear, then unlimited data or the allowance in GB, then the protocol
            // only when the plan offers it.
            Text(listOf("${p.devices} devices", if (p.unlimitedData) "Unlimited data" else "${p.dataGb} GB",
                if (p.openvpn) "OpenVPN" else "").filter { it.isNotBlank() }.joinToString(" · "), color = TextMuted, fontSize = 12.sp)
            if (p.blurb.isNotBlank()) Text(p.blurb, color = TextMuted, fontSize = 12.sp)
            // The current plan gets no Buy button. The others pass their id, not their name, to
            // onBuy.
            if (!current) {
                Spacer(Modifier.width(4.dp))
                GradientButton("Buy ${p.name}", { onBuy(p.id) }, Modifier.fillMaxWidth())
            }
        }
    }
}
