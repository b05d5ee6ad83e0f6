/*
 * Holds one server entry built by from() from a JSON object, where absent keys become empty
 * strings, false or zero. The where and flag properties recompute display text from the stored
 * fields on each read.
 */
package net.evtenia.vpn.data

import org.json.JSONException
import org.json.JSONObject

data class Server(
    val id: String,
    val name: String,
    val country: String,
    val city: String,
    val cc: String,
    val endpoint: String,
    val up: Boolean,
    val load: Int,
    val protocols: List<String> = listOf("wireguard"),
    val free: Boolean = false,
    val latency: Int = 0,
) {
    /**
     * Blank parts are dropped, so city "" and country "Japan" give "Japan", and two blanks give
     * "".
     */
    val where: String get() = listOf(city, country).filter { it.isNotBlank() }.joinToString(", ")

    /** "🇺🇸" from the ISO code. */
    val flag: String get() {
        val c = cc.trim().uppercase()
        // Anything other than two ASCII letters after trimming yields an empty flag.
        if (c.length != 2 || !c.all { it in 'A'..'Z' }) return ""
        // Shifts each letter onto the regional indicator symbols, so 'C' (67) maps to 0x1F1E6 + 2.
        val base = 0x1F1E6 - 'A'.code
        return String(Character.toChars(c[0].code + base)) + String(Character.toChars(c[1].code + base))
    }

    companion object {
        @Throws(JSONException::class)
        fun from(j: JSONObject): Server {
            // A missing or non-array protocols value falls back to wireguard, and getString on an
            // element is the call that can throw.
            val protos = j.optJSONArray("protocols")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: listOf("wireguard")
            return Server(
                id = j.optString("id"), name = j.optString("name"), country = j.optString("country"),
                city = j.optString("city"), cc = j.optString("cc"), endpoint = j.optString("endpoint"),
                up = j.optBoolean("up"), load = j.optInt("load"), protocols = protos,
                free = j.optBoolean("free"), latency = j.optInt("latency"),
            )
        }
    }
}
