/*
 * Holds one device's enrollment, connection, traffic and quota snapshot, built from a JSON object
 * by the companion's from function, which reads top-level flags and counters plus nested server
 * and quota objects.
 */
package net.evtenia.vpn.data

import org.json.JSONObject

/** A device's enrollment, connection and data quota state. */
data class DeviceStatus(
    val enrolled: Boolean,
    val connected: Boolean,
    val rxBytes: Long,
    val txBytes: Long,
    val serverName: String,
    val planName: String,
    val dataUsed: Double,   // bytes
    val dataCap: Double,    // bytes
    val unlimitedData: Boolean,
    val overCap: Boolean,
) {
    companion object {
        fun from(j: JSONObject): DeviceStatus {
            // A missing server or quota object becomes an empty one, so every nested field falls
            // back to its default: false, zero or empty text.
            val server = j.optJSONObject("server") ?: JSONObject()
            val quota = j.optJSONObject("quota") ?: JSONObject()
            // The server name falls back to the server id when no name key is present.
            return DeviceStatus(
                enrolled = j.optBoolean("enrolled"),
                connected = j.optBoolean("connected"),
                rxBytes = j.optLong("rx_bytes"),
                txBytes = j.optLong("tx_bytes"),
                serverName = server.optString("name", server.optString("id")),
                planName = quota.optString("plan"),
                dataUsed = quota.optDouble("used_bytes", 0.0),
                dataCap = quota.optDouble("cap_bytes", 0.0),
                unlimitedData = quota.optBoolean("unlimited"),
                overCap = quota.optBoolean("over_cap"),
            )
        }
    }
}
