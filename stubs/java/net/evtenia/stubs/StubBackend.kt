/*
 * Stand-in for the service's servers, which these machines cannot reach: one small HTTPS server on
 * 127.0.0.1:443 that answers for the API host (BuildConfig.API_BASE: catalog, portal sign-in,
 * accounts, devices, checkout, the content pak) and for the site host (www.*: the feed, the
 * newsletter form, the sign-in portal pages), plus push registration. State lives in memory and
 * every answer is computed from the requests it got. Runs point the two host names at this machine
 * (a JVM hosts file) and trust its certificate (target/stub-tls.p12, made by build/android.sh).
 * Billing is a stand-in too: a checkout starts, the account stays unpaid.
 */
package net.evtenia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class StubBackend private constructor(private val http: HttpsServer) {

    data class Req(val method: String, val path: String, val query: String, val headers: Map<String, String>, val body: String)
    /**
     * Nothing in this server ever raises dataUsed or changes plan, so an account stays on "free"
     * with zero use. Only a run that sets these fields on an entry of accounts directly can show a
     * paid plan or an over-cap quota.
     */
    class Acct(val email: String, val password: String, val name: String) { var plan = "free"; var dataUsed = 0.0 }
    class Dev(val id: String, val token: String, val name: String, val platform: String, val protocol: String,
              var pubkey: String, val server: String, val address: String, val uid: String, val owner: String?) {
        var connected = false; var lastSeen = 0L
    }
    class Link(val id: String, val secret: String, val created: Long) { var token: String? = null; var email: String? = null }
    class PushDev(val id: String, val key: String, var token: String)
    class Srv(val id: String, val name: String, val country: String, val city: String, val cc: String,
              val up: Boolean, val protocols: List<String>, val free: Boolean = false) {
        val key: String = b64(ByteArray(32).also { rnd.nextBytes(it) })
    }
    class Plan(val id: String, val name: String, val price: Double, val devices: Int, val dataGb: Int,
               val unlimited: Boolean, val openvpn: Boolean, val blurb: String)

    // ---------- state ----------
    val requests = mutableListOf<Req>()
    val accounts = mutableMapOf<String, Acct>()
    val sessions = mutableMapOf<String, String>()      // account token -> email
    val links = mutableMapOf<String, Link>()
    val devices = mutableMapOf<String, Dev>()          // device token -> device
    val checkouts = mutableListOf<Pair<String, String>>() // email, plan
    val newsletter = mutableSetOf<String>()
    val push = mutableMapOf<String, PushDev>()
    var linkTtlMs = 10 * 60_000L
    /** Whether the site's feed is being served (a run takes it down to see the app cope), and from which file. */
    var feedUp = true
    var feedFile = File("stubs/site/feed.json")
    /** The folder the content pak is built from. */
    var pakDir = File("stubs/pak")
    /** Lets a run tamper with the pak as a broken host would: the manifest, or extra zip entries. */
    var pakManifestEdit: (JSONObject) -> Unit = {}
    var pakExtraEntries = mapOf<String, String>()
    private var seq = 0

    val servers = listOf(
        Srv("de-fra", "Frankfurt", "Germany", "Frankfurt", "DE", true, listOf("wireguard")),
        Srv("nl-ams", "Amsterdam", "Netherlands", "Amsterdam", "NL", true, listOf("wireguard", "openvpn")),
        Srv("se-sto", "Stockholm", "Sweden", "Stockholm", "SE", true, listOf("openvpn")),
        // The free OpenVPN location, open to every plan.
        Srv("ovpn-free", "Free OpenVPN", "Netherlands", "Amsterdam", "NL", true, listOf("openvpn"), free = true),
        // Browser-only free proxy: not reachable by the device tunnel.
        Srv("us-nyc", "New York", "United States", "New York", "US", false, listOf("wireguard"), free = true),
    )
    private val browserServers = listOf(
        Srv("us-nyc", "New York", "United States", "New York", "US", true, listOf("https"), free = true),
        Srv("fr-par", "Paris", "France", "Paris", "FR", true, listOf("https"), free = true),
        Srv("ca-tor", "Toronto", "Canada", "Toronto", "CA", false, listOf("https"), free = true),
    )
    val plans = listOf(
        Plan("free", "Free", 0.0, 2, 10, false, true, "Start here: two devices, 10 GB a month."),
        Plan("plus", "Plus", 4.99, 5, 100, false, true, "More data for every day."),
        Plan("pro", "Pro", 9.99, 10, 0, true, true, "Unlimited data on ten devices."),
    )

    fun reset() = synchronized(this) {
        requests.clear(); accounts.clear(); sessions.clear(); links.clear(); devices.clear(); checkouts.clear()
        newsletter.clear(); push.clear(); linkTtlMs = 10 * 60_000L; feedUp = true; feedFile = File("stubs/site/feed.json"); pakDir = File("stubs/pak")
        pakManifestEdit = {}; pakExtraEntries = mapOf()
    }

    fun stop() { if (running) http.stop(0); running = false }
    @Volatile var running = true; private set

    // ---------- HTTP ----------
    private class Reply(val code: Int, val body: ByteArray, val type: String)
    private fun json(code: Int, j: JSONObject) = Reply(code, j.toString().toByteArray(), "application/json")
    private fun ok(j: JSONObject = JSONObject()) = json(200, j.put("ok", true))
    private fun err(code: Int, msg: String) = json(code, JSONObject().put("ok", false).put("error", msg))
    private fun html(code: Int, s: String) = Reply(code, "<!doctype html><html><body>$s</body></html>".toByteArray(), "text/html")

    private fun handle(x: HttpExchange) {
        val body = x.requestBody.readBytes().toString(Charsets.UTF_8)
        val req = Req(x.requestMethod, x.requestURI.path, x.requestURI.rawQuery.orEmpty(),
            x.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }, body)
        val reply = try {
            synchronized(this) { requests += req; route(req, x.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')) }
        } catch (e: Exception) { err(400, e.message ?: "Bad request") }
        x.responseHeaders.add("Content-Type", reply.type)
        x.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        x.responseBody.use { it.write(reply.body) }
    }

    private fun route(r: Req, host: String): Reply {
        val site = "https://" + host.replaceFirst("api.", "www.")
        val bearer = r.headers["authorization"]?.removePrefix("Bearer ")
        val q = form(r.query)
        val j = if (r.headers["content-type"]?.startsWith("application/json") == true && r.body.isNotBlank()) JSONObject(r.body) else JSONObject()
        return when (r.method + " " + r.path) {
            "GET /v1/vpn/servers" -> ok(JSONObject().put("servers", JSONArray((if (q["client"] == "browser") browserServers else servers).map { serverJson(it) })))
            "GET /v1/vpn/plans" -> ok(JSONObject().put("currency", "EUR").put("plans", JSONArray(plans.map { p ->
                JSONObject().put("id", p.id).put("name", p.name).put("price", p.price).put("period", "month").put("devices", p.devices)
                    .put("data_gb", p.dataGb).put("unlimited_data", p.unlimited).put("openvpn", p.openvpn).put("blurb", p.blurb) })))
            "POST /v1/vpn/link/start" -> {
                val l = Link(id("lnk"), hex(16), System.currentTimeMillis()).also { links[it.id] = it }
                ok(JSONObject().put("id", l.id).put("secret", l.secret)
                    .put("signin_url", "$site/portal/signin?link=${l.id}").put("signup_url", "$site/portal/signup?link=${l.id}"))
            }
            "POST /v1/vpn/link/poll" -> {
                val l = links[j.optString("id")] ?: return err(404, "This sign-in link is unknown.")
                when {
                    l.secret != j.optString("secret") -> err(403, "This sign-in link belongs to another device.")
                    System.currentTimeMillis() - l.created > linkTtlMs -> { links.remove(l.id); err(410, "This sign-in link has expired.") }
                    l.token == null -> ok(JSONObject().put("status", "pending"))
                    else -> { links.remove(l.id); ok(JSONObject().put("status", "ready").put("token", l.token).put("account", JSONObject().put("email", l.email))) }
                }
            }
            "GET /portal/signin", "GET /portal/signup" -> {
                val signup = r.path.endsWith("signup")
                if (q["link"] !in links) html(404, "This sign-in link is unknown.")
                else html(200, "<form method=post action=\"${r.path}\"><input type=hidden name=link value=\"${q["link"]}\">" +
                    (if (signup) "<input name=name>" else "") + "<input name=email><input name=password type=password>" +
                    "<button>${if (signup) "Create account" else "Sign in"}</button></form>")
            }
            "POST /portal/signin", "POST /portal/signup" -> {
                val f = form(r.body)
                val l = links[f["link"]] ?: return html(404, "This sign-in link is unknown.")
                val email = f["email"].orEmpty().trim().lowercase()
                if (r.path.endsWith("signup")) {
                    if (email in accounts) return html(409, "An account with that email already exists.")
                    if (!email.matches(EMAIL) || f["password"].orEmpty().length < 8) return html(400, "Enter an email and a password of 8 characters or more.")
                    accounts[email] = Acct(email, f["password"]!!, f["name"].orEmpty())
                } else if (accounts[email]?.password != f["password"]) return html(401, "Wrong email or password.")
                l.token = session(email); l.email = email
                html(200, "You're signed in. Return to the app.")
            }
            "POST /v1/vpn/signup" -> {
                val email = j.optString("email").trim().lowercase()
                when {
                    email in accounts -> err(409, "An account with that email already exists.")
                    !email.matches(EMAIL) || j.optString("password").length < 8 -> err(400, "Enter an email and a password of 8 characters or more.")
                    else -> { accounts[email] = Acct(email, j.getString("password"), j.optString("name"))
                        ok(JSONObject().put("token", session(email)).put("verify_required", false).put("message", "Welcome aboard.")) }
                }
            }
            "POST /v1/vpn/login" -> {
                val email = j.optString("email").trim().lowercase()
                if (accounts[email]?.password != j.optString("password")) err(401, "Wrong email or password.")
                else ok(JSONObject().put("token", session(email)))
            }
            "GET /v1/vpn/account" -> account(bearer)?.let { ok(accountJson(it)) } ?: err(401, "Signed out")
            "POST /v1/vpn/logout" -> if (sessions.remove(bearer) != null) ok() else err(401, "Signed out")
            "POST /v1/vpn/devices/revoke" -> {
                val a = account(bearer) ?: return err(401, "Signed out")
                val d = devices.values.find { it.id == j.optString("device_id") && it.owner == a.email } ?: return err(404, "No such device.")
                devices.remove(d.token); ok()
            }
            "POST /v1/vpn/subscribe" -> {
                val a = account(bearer) ?: return err(401, "Signed out")
                val p = plans.find { it.id == j.optString("plan") } ?: return err(400, "Unknown plan.")
                // The subscribe route only records the email and plan pair in checkouts and
                // returns a random checkout URL on the site host. It does not change the account's
                // plan.
                checkouts += a.email to p.id
                ok(JSONObject().put("checkout_url", "$site/checkout/${hex(8)}?plan=${p.id}"))
            }
            "POST /v1/vpn/register" -> register(j, bearer)
            "POST /v1/vpn/connect" -> {
                val d = devices[bearer] ?: return err(401, "Unknown device.")
                d.connected = true; d.lastSeen = System.currentTimeMillis() / 1000
                ok(provision(d))
            }
            "POST /v1/vpn/disconnect" -> if (devices.remove(bearer) != null) ok() else err(401, "Unknown device.")
            "GET /v1/vpn/status" -> {
                val d = devices[bearer] ?: return err(401, "Unknown device.")
                val a = d.owner?.let { accounts[it] }
                val p = plans.first { it.id == (a?.plan ?: "free") }
                val cap = p.dataGb * GB
                ok(JSONObject().put("enrolled", true).put("connected", d.connected).put("rx_bytes", 0).put("tx_bytes", 0)
                    .put("server", servers.first { it.id == d.server }.let { JSONObject().put("id", it.id).put("name", it.name) })
                    .put("quota", JSONObject().put("plan", p.name).put("used_bytes", a?.dataUsed ?: 0.0).put("cap_bytes", cap)
                        .put("unlimited", p.unlimited).put("over_cap", !p.unlimited && (a?.dataUsed ?: 0.0) > cap)))
            }
            "POST /v1/vpn/rotate" -> {
                val d = devices[bearer] ?: return err(401, "Unknown device.")
                d.pubkey = key(j.optString("pubkey")) ?: return err(400, "A WireGuard public key is needed.")
                ok(provision(d))
            }
            "GET /v1/vpn/pak" -> {
                val (version, zip) = pak()
                if (q["have"] == version) ok(JSONObject().put("up_to_date", true))
                else ok(JSONObject().put("version", version).put("sha256", sha256(zip)).put("url", "/v1/vpn/pak/$version.zip").also(pakManifestEdit))
            }
            "GET /feed/extension.json" -> if (!feedUp) err(503, "Down for maintenance") else
                Reply(200, feedFile.readText().replace("{site}", site).toByteArray(), "application/json")
            "POST /subscribe" -> {
                val email = form(r.body)["email"].orEmpty().trim().lowercase()
                when {
                    !email.matches(EMAIL) -> json(400, JSONObject().put("ok", false).put("msg", "That email address doesn't look right."))
                    !newsletter.add(email) -> json(200, JSONObject().put("ok", true).put("msg", "$email is already subscribed."))
                    else -> json(200, JSONObject().put("ok", true).put("msg", "Almost done — confirm the link we sent to $email."))
                }
            }
            "POST /v1/inapp/register" -> {
                if (j.optString("push_token").isBlank()) return err(400, "A push token is needed.")
                val d = PushDev(id("pd"), hex(16), j.getString("push_token")).also { push[it.id] = it }
                ok(JSONObject().put("device_id", d.id).put("device_key", d.key))
            }
            "POST /v1/inapp/token" -> {
                val d = push[j.optString("device")]
                if (d == null || d.key != j.optString("key")) err(403, "Unknown device or key.")
                else { d.token = j.optString("push_token"); ok() }
            }
            else -> if (r.method == "GET" && r.path.startsWith("/v1/vpn/pak/") && r.path.endsWith(".zip")) {
                val (version, zip) = pak()
                if (r.path == "/v1/vpn/pak/$version.zip") Reply(200, zip, "application/zip") else err(404, "No such pak.")
            } else err(404, "Not found: ${r.path}")
        }
    }

    private fun register(j: JSONObject, bearer: String?): Reply {
        val owner = if (bearer.isNullOrBlank()) null else (account(bearer) ?: return err(401, "Signed out"))
        val protocol = j.optString("protocol", "wireguard")
        val pub = if (protocol == "wireguard") key(j.optString("pubkey")) ?: return err(400, "A WireGuard public key is needed.") else ""
        val srv = if (j.has("server")) servers.find { it.id == j.getString("server") && it.up } ?: return err(400, "That location is not available.")
                  else servers.first { it.up && protocol in it.protocols }
        if (protocol !in srv.protocols) return err(400, "${srv.name} doesn't offer $protocol.")
        val uid = j.optString("device_uid")
        // The same install registering again takes its old place.
        devices.values.filter { uid.isNotBlank() && it.uid == uid && it.owner == owner?.email }.forEach { devices.remove(it.token) }
        if (owner != null) {
            val limit = plans.first { it.id == owner.plan }.devices
            if (devices.values.count { it.owner == owner.email } >= limit) return err(403, "Device limit reached — revoke a device first.")
        }
        val n = ++seq
        val d = Dev(id("dev"), hex(24), j.optString("name"), j.optString("platform"), protocol, pub, srv.id,
            "10.66.${n / 250}.${n % 250 + 2}/32", uid, owner?.email).also { devices[it.token] = it }
        d.connected = true; d.lastSeen = System.currentTimeMillis() / 1000
        return ok(provision(d).put("device_id", d.id).put("token", d.token).put("protocol", protocol))
    }

    private fun provision(d: Dev): JSONObject {
        val s = servers.first { it.id == d.server }
        return if (d.protocol == "openvpn") JSONObject().put("config",
            "client\ndev tun\nproto udp\nremote ${s.id}.vendor.example 1194\nremote-cert-tls server\n# device ${d.id}\n")
        else JSONObject().put("tunnel", JSONObject().put("server", s.id).put("address", d.address)
            .put("dns", JSONArray(listOf("10.66.0.1"))).put("server_key", s.key).put("endpoint", "${s.id}.vendor.example:51820")
            .put("allowed_ips", JSONArray(listOf("0.0.0.0/0", "::/0"))).put("keepalive", 25).put("mtu", 1420))
    }

    private fun serverJson(s: Srv): JSONObject {
        // Load: the share of a 20-device capacity that connected devices take.
        val load = (devices.values.count { it.server == s.id && it.connected } * 5).coerceAtMost(100)
        return JSONObject().put("id", s.id).put("name", s.name).put("country", s.country).put("city", s.city).put("cc", s.cc)
            .put("endpoint", "${s.id}.vendor.example:51820").put("up", s.up).put("load", load)
            .put("protocols", JSONArray(s.protocols)).put("free", s.free)
    }

    private fun accountJson(a: Acct): JSONObject {
        val p = plans.first { it.id == a.plan }
        val mine = devices.values.filter { it.owner == a.email }
        val cap = p.dataGb * GB
        return JSONObject().put("account", JSONObject().put("email", a.email).put("name", a.name).put("verified", true))
            .put("subscription", JSONObject().put("plan", p.name).put("paid", false).put("expires", 0).put("days_left", JSONObject.NULL)
                .put("data_used", a.dataUsed).put("data_cap", cap).put("unlimited_data", p.unlimited)
                .put("over_cap", !p.unlimited && a.dataUsed > cap).put("period_ends", nextMonth()).put("openvpn", p.openvpn))
            .put("devices", JSONArray(mine.map { d -> JSONObject().put("id", d.id).put("name", d.name).put("platform", d.platform)
                .put("ip", d.address.substringBefore('/')).put("online", d.connected).put("last_seen", d.lastSeen) }))
            .put("device_limit", p.devices).put("devices_left", (p.devices - mine.size).coerceAtLeast(0))
    }

    /** The pak zip, built from [pakDir]; its version is the first 12 hex digits of its checksum. */
    private fun pak(): Pair<String, ByteArray> {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            val files = pakDir.walkTopDown().filter { it.isFile }.sortedBy { it.path }
            files.map { it.relativeTo(pakDir).path to it.readBytes() }.plus(pakExtraEntries.map { it.key to it.value.toByteArray() })
                .forEach { (name, bytes) -> z.putNextEntry(ZipEntry(name).apply { time = 0 }); z.write(bytes); z.closeEntry() }
        }
        val zip = out.toByteArray()
        return sha256(zip).take(12) to zip
    }

    private fun account(token: String?) = sessions[token]?.let { accounts[it] }
    private fun session(email: String) = hex(24).also { sessions[it] = email }
    private fun id(prefix: String) = "$prefix${++seq}"
    private fun key(b64: String) = runCatching { b64.takeIf { Base64.getDecoder().decode(it).size == 32 } }.getOrNull()
    private fun nextMonth() = java.time.LocalDate.now().withDayOfMonth(1).plusMonths(1)
        .atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond()

    companion object {
        private val rnd = SecureRandom()
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private const val GB = 1_073_741_824.0
        fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
        fun hex(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
        fun form(s: String): Map<String, String> = s.split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

        private var current: StubBackend? = null

        /**
         * Starts the server (or hands back the running one, emptied) and makes this JVM trust it.
         * A server of another Robolectric sandbox is stopped first: only one can hold the port.
         */
        @Synchronized fun start(keystore: File = File("target/stub-tls.p12")): StubBackend {
            current?.takeIf { it.running }?.let { it.reset(); return it }
            (System.getProperties()["stub.backend.stop"] as? Runnable)?.run()
            val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASS) } }
            val ssl = SSLContext.getInstance("TLS")
            ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }.trustManagers, null)
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
            val http = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            http.httpsConfigurator = HttpsConfigurator(ssl)
            http.executor = Executors.newFixedThreadPool(4)
            val b = StubBackend(http)
            http.createContext("/") { b.handle(it) }
            http.start()
            System.getProperties()["stub.backend.stop"] = Runnable { b.stop() }
            current = b
            return b
        }
        private val PASS = "changeit".toCharArray()
    }
}
