/*
 * Fetches a JSON feed of blog posts, shop items and newsletter settings from a site URL worked out
 * on first use, and posts newsletter sign-ups to a form endpoint. Both calls switch to the IO
 * dispatcher, open one HttpURLConnection each and always disconnect it in a finally block. load
 * turns every missing section, field or array into a default, so the returned Feed is fully filled
 * in. Its newsletterEndpoint field is the value callers can pass to subscribe.
 */
package net.evtenia.vpn.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The shared newsletter & store feed. */
object FeedApi {
    /** The website derived from the API host (api.* → www.*). */
    val site: String by lazy {
        val host = URL(net.evtenia.vpn.BuildConfig.API_BASE).host
        "https://www." + host.removePrefix("api.")
    }
    const val EXTENSION_URL = "https://addons.mozilla.org/firefox/addon/alphavpn/"

    /**
     * Network failures, an error status (whose inputStream throws) and unparseable JSON all reach
     * the caller as exceptions.
     */
    suspend fun load(): Feed = withContext(Dispatchers.IO) {
        val c = (URL("$site/feed/extension.json").openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000; readTimeout = 20000
            setRequestProperty("Accept", "application/json")
        }
        try {
            val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            // Absent sections become empty objects, so every opt lookup below falls back to its
            // default instead of failing.
            val s = j.optJSONObject("site") ?: JSONObject()
            val b = j.optJSONObject("blog") ?: JSONObject()
            val sh = j.optJSONObject("shop") ?: JSONObject()
            val nl = j.optJSONObject("newsletter") ?: JSONObject()
            // A missing posts array gives an empty list, while an element that is not an object
            // makes getJSONObject throw.
            val posts = b.optJSONArray("posts")?.let { a ->
                (0 until a.length()).map { i ->
                    val p = a.getJSONObject(i)
                    Post(
                        p.optString("title"), p.optString("url"), p.optString("summary"),
                        p.optString("category"), p.optString("date"), p.optInt("read", 1), p.optString("image")
                    )
                }
            } ?: emptyList()
            // Only the first image URL is kept, and it is empty when images is absent.
            fun item(p: JSONObject) = ShopItem(
                        p.optString("title"), p.optString("tagline"), p.optString("kind"),
                        p.optString("badge"), p.optString("price"), p.optString("compare"),
                        p.optBoolean("free"), p.optJSONArray("images")?.optString(0).orEmpty(),
                        p.optString("buy")
                    )
            val items = sh.optJSONArray("items")?.let { a ->
                (0 until a.length()).map { i -> item(a.getJSONObject(i)) }
            } ?: emptyList()
            Feed(
                siteName = s.optString("name"),
                home = s.optString("home", site),
                blogUrl = s.optString("blog", "$site/blog"),
                shopUrl = s.optString("shop", "$site/blog#shop"),
                blogTitle = b.optString("title", "Blog"),
                blogIntro = b.optString("intro"),
                posts = posts,
                shopOn = sh.optBoolean("enabled"),
                shopHeading = sh.optString("heading", "From the workshop"),
                shopIntro = sh.optString("intro"),
                shopCta = sh.optString("cta", "Browse everything"),
                items = items,
                featured = sh.optJSONObject("featured")?.let { item(it) },
                newsletterOn = nl.optBoolean("enabled"),
                newsletterConsent = nl.optString("consent", "Unsubscribe in one click"),
                newsletterEndpoint = nl.optString("endpoint", "$site/subscribe")
            )
        } finally {
            c.disconnect()
        }
    }

    suspend fun subscribe(endpoint: String, email: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val c = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 12000; readTimeout = 20000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("Accept", "application/json")
        }
        try {
            c.outputStream.use { out ->
                out.write("email=${URLEncoder.encode(email, "UTF-8")}&page=android-app"
                    .toByteArray(Charsets.UTF_8))
            }
            // Error replies are read too, so the server's message reaches the user; a null
            // errorStream gives an empty body.
            val body = (if (c.responseCode in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            val j = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
            // An empty or non-JSON body parses as an empty object, which gives false plus the
            // fallback text.
            j.optBoolean("ok") to j.optString("msg").ifBlank { "Could not reach the newsletter." }
        } finally {
            c.disconnect()
        }
    }
}
