/*
 * Holds one immutable snapshot of app state: connection and busy flags, sign-in details, server
 * and plan lists, traffic totals and rates, and pending error or notice texts. Every field has a
 * default, so UiState() is a complete empty state, and copy() builds updated snapshots.
 */
package net.evtenia.vpn

import net.evtenia.vpn.data.Account
import net.evtenia.vpn.data.DeviceStatus
import net.evtenia.vpn.data.Feed
import net.evtenia.vpn.data.Plan
import net.evtenia.vpn.data.Server

/**
 * Defaults are disconnected and signed out, USD currency, and wireguard as both the selected
 * protocol and the only listed one; onboarded alone defaults to true.
 */
data class UiState(
    val conn: Conn = Conn.OFF,
    val busy: Boolean = false,
    val signedIn: Boolean = false,
    val email: String? = null,
    val servers: List<Server> = emptyList(),
    val serverId: String? = null,
    val account: Account? = null,
    val status: DeviceStatus? = null,
    val plans: List<Plan> = emptyList(),
    val currency: String = "USD",
    val rx: Long = 0, val tx: Long = 0,
    val rxRate: Double = 0.0, val txRate: Double = 0.0,
    val rateHistory: List<Double> = emptyList(),
    val error: String? = null,
    val notice: String? = null,
    val needsVpnConsent: Boolean = false,
    val waitingPortal: Boolean = false,
    val pak: String = "",
    val proto: String = "wireguard",
    val protocols: List<String> = listOf("wireguard"),
    val openvpnAppMissing: Boolean = false,
    val freeServers: List<Server> = emptyList(),
    val feed: Feed? = null,
    val feedFailed: Boolean = false,
    val onboarded: Boolean = true,
    val autoConnect: Boolean = false,
    val newsletterMsg: String? = null,
    val newsletterOk: Boolean = false,
)
