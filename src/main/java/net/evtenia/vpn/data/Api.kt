/*
 * Wraps a JSON device API in suspend functions that all go through one private helper, which runs
 * the request on the IO dispatcher, sends an optional JSON body and parses the reply. Any non-2xx
 * reply, or a reply whose "ok" field is false, becomes an ApiException. Catalog reads need no
 * token, account actions take an account bearer token, and device actions take the device token
 * returned by register. Linking is two-step: linkStart yields an id and secret that linkPoll must
 * be given until it reports ready.
 */
package net.evtenia.vpn.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Thin client for the v1 device API.
 */
class Api(private val base: String = net.evtenia.vpn.BuildConfig.API_BASE) {

    /**
     * Builds the URL by appending path to base, and returns the parsed reply object.
     */
    private suspend fun call(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        bearer: String? = null,
    ): JSONObject {
        // Keeps the blocking connection, write and read off the caller's dispatcher.
        return withContext(Dispatchers.IO) {
    val conn = URL(base + path).openConnection() as HttpURLConnection
    conn.requestMethod = method
    // Timeouts are in milliseconds (15 s connect, 30 s read); a timeout or other IOException is
    // not caught here and reaches the caller.
    conn.connectTimeout = 15000
    conn.readTimeout = 30000
    conn.setRequestProperty("Accept", "application/json")
    if (Pak.version.isNotEmpty()) conn.setRequestProperty("X-Alpha-Pak", Pak.version)
    if (bearer != null) conn.setRequestProperty("Authorization", "Bearer $bearer")
    if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
    }
    try {
        if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        // errorStream may be null for some failures, and the safe calls then turn the text into an
        // empty string.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // Blank or unparseable bodies become an empty object, so the error message falls back to
        // the generic text.
        val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        // "ok" defaults to whether the code is 2xx, so a 2xx reply without "ok" passes, while 200
        // with {"ok":false,"error":"x"} throws ApiException(200, "x").
        if (code !in 200..299 || !json.optBoolean("ok", code in 200..299)) {
            // Message order is error, then msg, then for example "Request failed (503)"; reason is
            // "" when absent.
            throw ApiException(code,
                json.optString("error").ifBlank { json.optString("msg") }
                    .ifBlank { "Request failed ($code)" },
                json.optString("reason"))
        }
        json
    } finally { conn.disconnect() }
        }
    }

    /**
     * Carries the HTTP status (which may be 2xx when "ok" was false) and the optional server
     * reason.
     */
    class ApiException(
        val code: Int,
        message: String,
        val reason: String = "",
    ) : Exception(message)

    // ── Catalog ───────────────────────────────────────────────────────────────
    suspend fun servers(): List<Server> {
        /**
         * A reply without a "servers" array yields an empty list rather than an error.
         */
        val arr = call("/servers").optJSONArray("servers") ?: return emptyList()
        return (0 until arr.length()).map { Server.from(arr.getJSONObject(it)) }
    }

    /** Servers from the browser-client listing that are free and up. */
    suspend fun freeLocations(): List<Server> {
        // Filtering happens client-side after the browser listing is fetched.
        val arr = call("/servers?client=browser").optJSONArray("servers") ?: return emptyList()
        return (0 until arr.length()).map { Server.from(arr.getJSONObject(it)) }
            .filter { it.free && it.up }
    }

    suspend fun plans(): Pair<List<Plan>, String> {
        val j = call("/plans")
        val arr = j.optJSONArray("plans")
        // When arr is null the range is empty, so arr!! is never evaluated.
        val list = (0 until (arr?.length() ?: 0)).map { Plan.from(arr!!.getJSONObject(it)) }
        // Currency falls back to "USD" when the reply omits it.
        return list to j.optString("currency", "USD")
    }

    // ── Account linking ───────────────────────────────────────────────────────
    data class Link(
        val id: String,
        val secret: String,
        val signinUrl: String,
        val signupUrl: String,
    )

    /**
     * A null label is dropped from the body by org.json put. getString throws JSONException if any
     * of the four fields is missing.
     */
    suspend fun linkStart(label: String?): Link {
        val j = call("/link/start", "POST", JSONObject().put("label", label))
        return Link(
        j.getString("id"), j.getString("secret"),
        j.getString("signin_url"), j.getString("signup_url"))
    }

    data class LinkResult(val ready: Boolean, val token: String?, val email: String?)

    suspend fun linkPoll(id: String?, secret: String?): LinkResult {
        val j = call("/link/poll", "POST", JSONObject().put("id", id).put("secret", secret))
        /**
         * Only the exact status "ready" counts; any other or missing status returns not-ready so
         * the caller can poll again.
         */
        return if (j.optString("status") == "ready")
            LinkResult(true, j.getString("token"),
                j.optJSONObject("account")?.optString("email"))
        else LinkResult(false, null, null)
    }

    // ── Direct auth ───────────────────────────────────────────────────────────
    suspend fun signUp(email: String?, password: String?, name: String?): SignUpResult {
        // A blank or missing token becomes null, and verify_required defaults to false.
        val j = call("/signup", "POST",
            JSONObject().put("email", email).put("password", password).put("name", name))
        return SignUpResult(
        j.optString("token").takeIf { it.isNotBlank() },
        j.optBoolean("verify_required"),
        j.optString("message"))
    }

    /** Log in with an existing site password; returns the account token. */
    suspend fun logIn(email: String?, password: String?): String {
        // Throws JSONException if a successful reply has no token.
        val j = call("/login", "POST", JSONObject().put("email", email).put("password", password))
        return j.getString("token")
    }

    // account ────────────────────────────────────────────────────────────────
    suspend fun account(accountToken: String?): Account =
        Account.from(call("/account", bearer = accountToken))

    /**
     * Any failure is swallowed, so logging out never throws.
     */
    suspend fun logOut(accountToken: String?) { runCatching { call("/logout", "POST", bearer = accountToken) } }

    /** Drop a registered device from the account. */
    suspend fun revokeDevice(accountToken: String?, deviceId: String?) {
        call("/devices/revoke", "POST", JSONObject().put("device_id", deviceId), accountToken)
    }

    /**
     * Throws JSONException if the reply lacks checkout_url.
     */
    suspend fun subscribe(accountToken: String?, planId: String?): String {
        val j = call("/subscribe", "POST", JSONObject().put("plan", planId), accountToken)
        return j.getString("checkout_url")
    }

    // device ─────────────────────────────────────────────────────────────────
    /**
     * Register this device.
     * - [publicKey] is only sent for the "wireguard" protocol.
     * - [deviceUid] is only sent when it is not blank.
     */
    suspend fun register(
        publicKey: String?, name: String?, serverId: String?, accountToken: String?,
        protocol: String? = "wireguard", deviceUid: String? = "",
    ): Registration {
        // A null name or protocol removes that key from the body, and then no pubkey is sent
        // either.
        val body = JSONObject().put("name", name).put("platform", "android")
            .put("protocol", protocol)
        if (!deviceUid.isNullOrBlank()) body.put("device_uid", deviceUid)
        if (protocol == "wireguard") body.put("pubkey", publicKey)
        if (serverId != null) body.put("server", serverId)
        // The tunnel may be null; protocol defaults to "wireguard" and config to "" when the reply
        // omits them.
        val j = call("/register", "POST", body, accountToken)
        return Registration(
        deviceId = j.getString("device_id"),
        deviceToken = j.getString("token"),
        tunnel = j.optJSONObject("tunnel")?.let { Tunnel.from(it) },
        protocol = j.optString("protocol", "wireguard"),
        config = j.optString("config", ""))
    }

    /** Fetch the live tunnel and config for this device. */
    suspend fun connect(deviceToken: String?): Pair<Tunnel?, String> {
        // Uses the device token from register, not the account token.
        val j = call("/connect", "POST", bearer = deviceToken)
        return (j.optJSONObject("tunnel")?.let { Tunnel.from(it) }) to j.optString("config", "")
    }

    /**
     * Failures are swallowed, as in logOut.
     */
    suspend fun disconnect(deviceToken: String?) { runCatching { call("/disconnect", "POST", bearer = deviceToken) } }

    suspend fun status(deviceToken: String?): DeviceStatus =
        DeviceStatus.from(call("/status", bearer = deviceToken))

    /**
     * Unlike connect, a reply without a tunnel object throws JSONException.
     */
    suspend fun rotate(deviceToken: String?, newPublicKey: String?): Tunnel {
        val j = call("/rotate", "POST", JSONObject().put("pubkey", newPublicKey), deviceToken)
        return Tunnel.from(j.getJSONObject("tunnel"))
    }
}
