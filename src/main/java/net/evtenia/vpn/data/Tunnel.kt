/*
 * Builds a Tunnel from a JSON object, giving each field a default when its key is missing.
 */
package net.evtenia.vpn.data

import org.json.JSONObject

/** Tunnel parameters parsed from a JSON config. */
data class Tunnel(
    val server: String,
    val address: String,
    val dns: List<String>,
    val serverKey: String,
    val endpoint: String,
    val allowedIps: List<String>,
    val keepalive: Int,
    val mtu: Int,
) {
    companion object {
        fun from(j: JSONObject): Tunnel {
            fun strs(key: String): List<String> =
                j.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
            // A missing or empty allowed_ips falls back to routing all IPv4 and IPv6 traffic
            // through the tunnel.
            val ips = strs("allowed_ips").ifEmpty { listOf("0.0.0.0/0", "::/0") }
            return Tunnel(
                server    = j.optString("server", "local"),
                address   = j.optString("address"),
                dns       = strs("dns"),
                serverKey = j.optString("server_key"),
                endpoint  = j.optString("endpoint"),
                allowedIps = ips,
                keepalive = j.optInt("keepalive", 25),
                mtu       = j.optInt("mtu", 1420),
            )
        }
    }
}
