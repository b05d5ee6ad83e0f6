/*
 * Builds a Device from one JSON device entry, reading address from "ip"; missing keys give empty
 * strings, false or 0.
 */
package net.evtenia.vpn.data

import org.json.JSONObject

data class Device(val id: String, val name: String, val platform: String,
                  val address: String, val online: Boolean, val lastSeen: Long) {
    companion object { fun from(j: JSONObject) = Device(j.optString("id"), j.optString("name"),
        j.optString("platform"), j.optString("ip"), j.optBoolean("online"), j.optLong("last_seen")) }
}
