/*
 * Links this install to a backend device record and keeps that record's FCM token current.
 * ensureRegistered and onToken both pass a token into sync. sync runs on a background thread and
 * reads device_id, device_key and last_token from private SharedPreferences. It then either
 * refreshes the token for the known device or registers a new device and stores the credentials it
 * gets back. post does the blocking JSON POST and returns the HTTP status together with the parsed
 * response body.
 */
package net.evtenia.vpn.push

import android.content.Context
import android.os.Build
import android.util.Log

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Ties this install to a device_id + device_key and keeps the FCM token
 * current.  Runs only when Firebase was configured at build time — without
 * google-services.json push is simply disabled.
 */
object PushRegistrar {
    private const val TAG = "AlphaPush"
    private const val PREFS = "alpha_push"
    /**
     * Drops a trailing "/vpn" from the configured base, so a base ending in "/api/vpn" becomes one
     * ending in "/api". A base without that suffix is used unchanged.
     */
    private val apiV1 = net.evtenia.vpn.BuildConfig.API_BASE.removeSuffix("/vpn")

    /**
     * Requests the current FCM token and syncs it with the backend; does
     * nothing when Firebase isn't configured.
     */
    fun ensureRegistered(ctx: Context) {
        // No initialized Firebase app means FirebaseMessaging cannot be used, so the method
        // returns before touching it.
        if (FirebaseApp.getApps(ctx).isEmpty()) {
            Log.i(TAG, "Push disabled — app was built without google-services.json")
            return
        }
        // The token arrives asynchronously. The application context is passed along so the
        // background thread never holds on to an Activity.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { sync(ctx.applicationContext, it) }
            .addOnFailureListener { Log.w(TAG, "No FCM token: ${it.message}") }
    }

    /** Called from the messaging service on FCM's onNewToken callback. */
    fun onToken(ctx: Context, token: String) = sync(ctx.applicationContext, token)

    private fun sync(ctx: Context, token: String) {
        // A blank token is ignored.
        if (token.isBlank()) return
        // Each call starts its own thread, so the network calls never run on the caller's thread.
        thread(name = "alpha-push-sync") {
            try {
                val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val dev = prefs.getString("device_id", "").orEmpty()
                val key = prefs.getString("device_key", "").orEmpty()
                // Skips the sync when the device is known and the token matches the last one the
                // server accepted. Without a device_id the code always falls through to a new
                // registration.
                if (dev.isNotEmpty() && token == prefs.getString("last_token", "")) return@thread
                // The refresh path needs both the id and the key. With only one of them stored,
                // the code registers again.
                if (dev.isNotEmpty() && key.isNotEmpty()) {
                    // Existing device: refresh its token server-side.
                    val (code, _) = post(
                        "$apiV1/inapp/token",
                        JSONObject().put("device", dev).put("key", key)
                            .put("push_token", token)
                    )
                    // Only a 2xx reply records the token. Any other status clears every stored
                    // preference, then registration runs again below.
                    if (code in 200..299) {
                        prefs.edit().putString("last_token", token).apply()
                        Log.i(TAG, "FCM token refreshed")
                        return@thread
                    }
                    // Rejected — drop the stored credentials and register fresh.
                    prefs.edit().clear().apply()
                }
                // First sync (or after a reset): register, persist credentials.
                val name = (Build.MANUFACTURER + " " + Build.MODEL)
                    .trim().take(60)
                // The name is the manufacturer and model, for example "Google Pixel 7", trimmed
                // and capped at 60 characters.
                val (code, body) = post(
                    "$apiV1/inapp/register",
                    JSONObject().put("platform", "android").put("name", name)
                        .put("push_token", token)
                )
                // Success needs a 2xx status and "ok": true. If the id or key is missing from the
                // reply, optString stores "", which makes the next sync register again.
                if (code in 200..299 && body.optBoolean("ok")) {
                    prefs.edit()
                        .putString("device_id", body.optString("device_id"))
                        .putString("device_key", body.optString("device_key"))
                        .putString("last_token", token)
                        .apply()
                    Log.i(TAG, "Registered for push as ${body.optString("device_id")}")
                } else {
                    Log.w(TAG, "Push registration refused (HTTP $code)")
                }
            } catch (e: Exception) {
                // Network or parsing failures leave the stored preferences unchanged, so the next
                // token event retries the same path.
                Log.w(TAG, "Push sync failed: ${e.message}")
            }
        }
    }

    private fun post(url: String, body: JSONObject): Pair<Int, JSONObject> {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            // A status of 400 or more is read from the error stream. If that stream is null, the
            // body is treated as "".
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            // A non-JSON reply becomes an empty object, so optBoolean("ok") reads it as false.
            code to (runCatching { JSONObject(text) }.getOrDefault(JSONObject()))
        } finally {
            // The connection is released even when writing or reading throws. The exception still
            // reaches sync's catch.
            conn.disconnect()
        }
    }
}
