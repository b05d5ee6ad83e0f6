/*
 * Reads and writes every value as a string in a single preferences file that is picked once, at
 * construction. If building the AES-256-GCM master key or opening the encrypted file throws, a
 * private plain file is used instead and encryptionAvailable is set to false. All properties go
 * through str and put, so a blank value reads as null and writing null or blank deletes the key.
 * Booleans are stored as "1" or left absent, and deviceUid is worked out on first read and then
 * cached. clearDevice and clearAccount each reset only their own group of keys.
 */
package net.evtenia.vpn.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import java.util.UUID

/**
 * Persists the enrolled device identity + account session (EncryptedSharedPreferences,
 * falling back to plain SharedPreferences when encryption can't be set up).
 */
class Store(context: Context) {
    private val appCtx = context.applicationContext

    /**
     * Declared before prefs because property initializers run in source order: this one sets true
     * first, and the prefs fallback can then overwrite it with false.
     */
    var encryptionAvailable: Boolean = true
        private set

    /**
     * runCatching catches any failure from key creation or opening the encrypted file, and
     * getOrNull turns that failure into the plain-file fallback.
     */
    private val prefs = runCatching {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            context, "alphavpn.secure", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrNull() ?: run {
        encryptionAvailable = false
        context.getSharedPreferences("alphavpn.plain", Context.MODE_PRIVATE)
    }

    private fun str(key: String): String? = prefs.getString(key, null)?.takeIf { it.isNotBlank() }
    /**
     * The first apply is Kotlin's scope function and returns the editor; the second is
     * Editor.apply, which saves the change in the background.
     */
    private fun put(key: String, v: String?) = prefs.edit().apply {
        if (v.isNullOrBlank()) remove(key) else putString(key, v)
    }.apply()

    var privateKey: String?            get() = str("private_key");        set(v) = put("private_key", v)
    var publicKey: String?             get() = str("public_key");         set(v) = put("public_key", v)
    /** Device uid: SHA-256 of ANDROID_ID (or a random UUID when unavailable), cached after first use. */
    val deviceUid: String
        get() {
            // Returns the cached value, so only the first read does the hashing and the lookup.
            str("device_uid")?.let { return it }
            val androidId = runCatching {
                Settings.Secure.getString(appCtx.contentResolver, Settings.Secure.ANDROID_ID)
            }.getOrNull() ?: ""
            val seed = if (androidId.isNotBlank()) androidId else UUID.randomUUID().toString()
            // A 32-byte digest gives 64 lowercase hex characters, two per byte.
            val hex = MessageDigest.getInstance("SHA-256")
                .digest("alphavpn|$seed".toByteArray())
                .joinToString("") { "%02x".format(it) }
            put("device_uid", hex)
            return hex
        }
    var deviceToken: String?           get() = str("device_token");       set(v) = put("device_token", v)
    var deviceId: String?              get() = str("device_id");          set(v) = put("device_id", v)
    var accountToken: String?          get() = str("account_token");      set(v) = put("account_token", v)
    var accountEmail: String?          get() = str("account_email");      set(v) = put("account_email", v)
    /**
     * Assigning "" deletes the key, so the next read returns "wireguard" again.
     */
    var proto: String                  get() = str("proto") ?: "wireguard"; set(v) = put("proto", v)
    var ovpnConfig: String?            get() = str("ovpn_config");        set(v) = put("ovpn_config", v)
    var serverId: String?              get() = str("server_id");          set(v) = put("server_id", v)
    /**
     * Assigning false deletes the key, so "absent" and "false" read the same.
     */
    var onboarded: Boolean             get() = str("onboarded") == "1";   set(v) = put("onboarded", if (v) "1" else null)
    var autoConnect: Boolean           get() = str("auto_connect") == "1"; set(v) = put("auto_connect", if (v) "1" else null)

    val isEnrolled: Boolean get() = !deviceToken.isNullOrBlank() && !privateKey.isNullOrBlank()
    val isSignedIn: Boolean get() = !accountToken.isNullOrBlank()

    /** Forget the enrolled device (reset) — keeps the account session. */
    fun clearDevice() {
        // deviceUid, serverId, onboarded and autoConnect stay untouched, and proto is written back
        // as the literal "wireguard".
        deviceToken = null; deviceId = null; privateKey = null; publicKey = null
        ovpnConfig = null; proto = "wireguard"
    }

    fun clearAccount() { accountToken = null; accountEmail = null }
}
