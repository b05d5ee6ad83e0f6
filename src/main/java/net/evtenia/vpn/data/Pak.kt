/*
 * Holds the strings, theme and config JSON of the active content pak and answers keyed lookups
 * with caller-supplied fallbacks. load reads the version name from current.txt and parses that
 * directory's three JSON files. Until it succeeds, every lookup returns its fallback. sync fetches
 * a manifest, downloads and checks the zip, unpacks it into a staging directory, renames that into
 * place, rewrites current.txt and calls load again. The shared state is root, the three JSON
 * objects and version, which sync also sends to the server.
 */
package net.evtenia.vpn.data

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream

// Branding/config/copy comes from a downloaded content pak, kept in a
// versioned dir on disk; each update is verified against a server-provided
// sha256 before extraction.
object Pak {
    private const val DIR = "pak"
    private const val CUR = "current.txt"

    /**
     * Null until load succeeds; flagImage returns null while it is.
     */
    private var root: File? = null
    private var strings: JSONObject = JSONObject()
    private var theme: JSONObject = JSONObject()
    private var config: JSONObject = JSONObject()

    /**
     * Empty means no pak is loaded yet, and in that case sync sends an empty have= parameter.
     */
    @Volatile var version: String = ""
        private set

    fun load(ctx: Context) {
        val base = File(ctx.filesDir, DIR)
        // A missing or blank pointer file leaves all loaded state untouched.
        val cur = File(base, CUR).takeIf { it.isFile }?.readText()?.trim().orEmpty()
        if (cur.isEmpty()) return
        val dir = File(base, cur)
        if (!dir.isDirectory) return
        // readJson turns a missing or unparseable file into an empty object, so a pak that lacks
        // one of the files still loads and its keys fall back.
        strings = readJson(File(dir, "strings.json"))
        theme = readJson(File(dir, "theme.json"))
        config = readJson(File(dir, "config.json"))
        root = dir
        version = cur
    }

    private fun readJson(f: File): JSONObject = runCatching {
        if (f.isFile) JSONObject(f.readText()) else JSONObject()
    }.getOrDefault(JSONObject())

    fun s(key: String, fallback: String): String =
        strings.optString(key, "").ifBlank { fallback }

    fun color(key: String, fallback: Color): Color {
        val v = theme.optString(key, "")
        // Only #RRGGBB is accepted: "#1A2B3C" becomes "ff1A2B3C" and then 0xFF1A2B3C, a fully
        // opaque colour; "#ABC" or "1A2B3C" returns the fallback.
        if (!v.matches(Regex("^#[0-9a-fA-F]{6}$"))) return fallback
        return Color(("ff" + v.substring(1)).toLong(16))
    }

    fun flag(key: String, fallback: Boolean): Boolean = config.optBoolean(key, fallback)

    fun num(key: String, fallback: Int): Int = config.optInt(key, fallback)

    fun url(key: String, fallback: String): String =
        config.optString(key, "").ifBlank { fallback }

    // Optional pak-shipped flag art; null if absent or undecodable.
    fun flagImage(cc: String): ImageBitmap? {
        val d = root ?: return null
        // The code is lowercased, so "US" and "us" map to the same file.
        val f = File(d, "assets/flags/${cc.lowercase()}.png")
        if (!f.isFile) return null
        return runCatching { BitmapFactory.decodeFile(f.absolutePath)?.asImageBitmap() }.getOrNull()
    }

    data class Result(val updated: Boolean, val version: String, val message: String)

    // Check the manifest, download, verify sha256, install via rename.
    suspend fun sync(ctx: Context): Result = withContext(Dispatchers.IO) {
        runCatching {
            val base = net.evtenia.vpn.BuildConfig.API_BASE
            // httpGet returns null for any non-2xx reply as well as a 3xx, so those are reported
            // as "offline" too.
            val chk = httpGet(URL("$base/pak?have=$version")) ?: return@withContext Result(false, version, "offline")
            val j = JSONObject(chk)
            if (j.optBoolean("up_to_date")) return@withContext Result(false, version, "up to date")
            val want = j.optString("version")
            // Lowercased because the computed digest below is lowercase hex.
            val sha = j.optString("sha256").lowercase()
            val path = j.optString("url")
            // strict manifest
            if (want.isBlank() || sha.length != 64 || path.isBlank())
                return@withContext Result(false, version, "malformed manifest")
            // the manifest path is always prefixed with the API origin
            val baseUrl = URL(base)
            // Only the scheme and host:port of API_BASE are kept, so any path in the base is
            // dropped before the manifest path is appended.
            val origin = "${baseUrl.protocol}://${baseUrl.authority}"
            val zipBytes = httpBytes(URL("$origin$path")) ?: return@withContext Result(false, version, "download failed")
            val got = MessageDigest.getInstance("SHA-256").digest(zipBytes)
                .joinToString("") { "%02x".format(it) }
            if (got != sha) return@withContext Result(false, version, "checksum mismatch") // never install unverified

            val baseDir = File(ctx.filesDir, DIR).apply { mkdirs() }
            // Rejects version names such as "../x" that would resolve outside the pak directory.
            if (!isChildOf(baseDir, want) || !isChildOf(baseDir, "$want.tmp"))
                return@withContext Result(false, version, "malformed manifest")
            // Cleared first so files left by an earlier failed attempt cannot mix into this
            // install.
            val staging = File(baseDir, "$want.tmp").apply { deleteRecursively(); mkdirs() }
            unzip(zipBytes, staging)
            val finalDir = File(baseDir, want)
            // Gives the rename a free target when this version is reinstalled.
            finalDir.deleteRecursively()
            if (!staging.renameTo(finalDir)) { staging.deleteRecursively(); return@withContext Result(false, version, "install failed") }
            // Written only after the rename, so any earlier failure leaves the old version active.
            File(baseDir, CUR).writeText(want) // switch the current-version pointer
            val old = version
            load(ctx)
            // When the new version equals the old one, nothing is deleted.
            if (old.isNotEmpty() && old != want) File(baseDir, old).deleteRecursively()
            Result(true, want, "updated")
        }.getOrElse { Result(false, version, it.message ?: "failed") }
    }

    // True only if name resolves to an entry directly inside base.
    private fun isChildOf(base: File, name: String): Boolean =
        File(base, name).canonicalFile.parentFile == base.canonicalFile

    private fun httpGet(u: URL): String? = openConn(u)?.use { it.readBytes().toString(Charsets.UTF_8) }
    private fun httpBytes(u: URL): ByteArray? = openConn(u)?.use { it.readBytes() }
    private fun openConn(u: URL): java.io.InputStream? {
        val c = u.openConnection() as HttpURLConnection
        c.connectTimeout = 15_000; c.readTimeout = 60_000
        // never follow redirects; a 3xx response counts as a failure
        c.instanceFollowRedirects = false
        c.setRequestProperty("Accept", "*/*")
        // The connection is closed on failure; on success the caller's use block closes the
        // returned stream.
        if (c.responseCode !in 200..299) { c.disconnect(); return null }
        return c.inputStream
    }

    private fun unzip(bytes: ByteArray, dest: File) {
        ZipInputStream(bytes.inputStream()).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                val out = File(dest, e.name)
                // The trailing separator stops a sibling such as "v1.tmpx" from passing the prefix
                // test.
                if (!out.canonicalPath.startsWith(dest.canonicalPath + File.separator)) { zin.closeEntry(); continue } // zip-slip guard
                if (e.isDirectory) out.mkdirs() else {
                    out.parentFile?.mkdirs()
                    // copyTo reads only the current entry's bytes before the next entry is
                    // fetched.
                    out.outputStream().use { zin.copyTo(it) }
                }
                zin.closeEntry()
            }
        }
    }
}
