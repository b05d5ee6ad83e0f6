/*
 * Holds one subscription plan's fields and builds it from a parsed JSON object.
 */
package net.evtenia.vpn.data

import org.json.JSONObject

data class Plan(
    val id: String,
    val name: String,
    val price: Double,
    val period: String,
    val devices: Int,
    val dataGb: Int,
    val unlimitedData: Boolean,
    val blurb: String,
    val openvpn: Boolean = false
) {
    companion object {
        /**
         * Missing keys never throw: price falls back to 0.0, period to "month", devices to 1,
         * openvpn to false; absent strings become empty, data_gb 0.
         */
        fun from(j: JSONObject) = Plan(
            j.optString("id"),
            j.optString("name"),
            j.optDouble("price", 0.0),
            j.optString("period", "month"),
            j.optInt("devices", 1),
            j.optInt("data_gb"),
            j.optBoolean("unlimited_data"),
            j.optString("blurb"),
            j.optBoolean("openvpn", false)
        )
    }
}
