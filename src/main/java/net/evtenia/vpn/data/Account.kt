/*
 * Turns a server JSON response into an Account that combines profile, device list and subscription
 * usage, with defaults wherever a key is missing.
 */
package net.evtenia.vpn.data

import org.json.JSONObject

data class Account(
    val email: String, val name: String, val verified: Boolean,
    val devices: List<Device>, val deviceLimit: Int, val devicesLeft: Int,
    val planName: String, val paid: Boolean, val expires: Long, val daysLeft: Int?,
    val dataUsed: Double, val dataCap: Double, val unlimitedData: Boolean,
    val overCap: Boolean, val periodEnds: Long,
    val openvpn: Boolean = false,
) {
    companion object {
        fun from(j: JSONObject): Account {
            // An absent or non-object account or subscription section becomes an empty object, so
            // the opt calls below return their defaults instead of throwing.
            val a = j.optJSONObject("account") ?: JSONObject()
            val sub = j.optJSONObject("subscription") ?: JSONObject()
            val devs = j.optJSONArray("devices")
            // daysLeft is null when days_left is missing or JSON null; a missing devices array
            // gives an empty list, but a non-object entry makes getJSONObject throw.
            return Account(
                a.optString("email"), a.optString("name"), a.optBoolean("verified"),
                devs?.let { (0 until it.length()).map { i -> Device.from(it.getJSONObject(i)) } } ?: emptyList(),
                j.optInt("device_limit", 1), j.optInt("devices_left", 0),
                sub.optString("plan", "Free"), sub.optBoolean("paid"),
                sub.optLong("expires"), if (sub.isNull("days_left")) null else sub.optInt("days_left"),
                sub.optDouble("data_used", 0.0), sub.optDouble("data_cap", 0.0),
                sub.optBoolean("unlimited_data"), sub.optBoolean("over_cap"),
                sub.optLong("period_ends"),
                openvpn = sub.optBoolean("openvpn", false),
            )
        }
    }
}
