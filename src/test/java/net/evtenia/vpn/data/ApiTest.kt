/*
 * Calls Api and FeedApi directly in runBlocking against a fresh backend started before each test:
 * account and device calls the UI leaves unused, how an error's message is chosen, and the
 * defaults a bare feed fills in. The error test swaps in its own local HTTP server whose queued
 * replies are used one per request.
 */
package net.evtenia.vpn.data

import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import net.evtenia.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/** Api calls the UI does not use, Api's error handling, and the feed's defaults. */
class ApiTest {
    private lateinit var backend: StubBackend

    @Before fun up() { backend = StubBackend.start() }

    @Test fun signUpLogInAndRotateReachTheServer() = runBlocking {
        val api = Api()
        val s = api.signUp("dan@example.com", "long enough", "Dan")
        assertTrue(s.token in backend.sessions)
        val token = api.logIn("dan@example.com", "long enough")
        assertEquals("dan@example.com", backend.sessions[token])
        // The device is registered with a fresh public key, and its device token is then used to
        // rotate to a second key.
        val reg = api.register(KeyPair().publicKey.toBase64(), "phone", "de-fra", token, "wireguard", "uid1")
        val next = KeyPair().publicKey.toBase64()
        val t = api.rotate(reg.deviceToken, next)
        assertEquals(next, backend.devices[reg.deviceToken]!!.pubkey)
        // Rotation is expected to replace the key on the backend while keeping the tunnel address.
        assertEquals(reg.tunnel!!.address, t.address)
    }

    @Test fun errorsCarryTheServersMessageOrTheStatus() = runBlocking {
        // The three replies trace the message rule: a JSON error field wins with its status, a 200
        // with ok false uses msg, and an empty 502 falls back to "Request failed (502)".
        val replies = ArrayDeque(listOf(401 to """{"error":"Wrong email or password."}""", 200 to """{"ok":false,"msg":"Try later"}""", 502 to ""))
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { x ->
            val (code, body) = replies.removeFirst()
            // A length of -1 tells HttpServer that no body follows.
            x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.length.toLong())
            x.responseBody.use { it.write(body.toByteArray()) }
        }
        http.start()
        try {
            val api = Api("http://127.0.0.1:${http.address.port}")
            val seen = (1..3).map {
                // fail() throws an AssertionError, not ApiException, so a call that succeeds fails
                // the test instead of being caught.
                try { api.logIn("a@b.c", "x"); fail(); "" } catch (e: Api.ApiException) { "${e.code} ${e.message}" }
            }
            assertEquals(listOf("401 Wrong email or password.", "200 Try later", "502 Request failed (502)"), seen)
        } finally { http.stop(0) }
    }

    @Test fun aBareFeedFillsInItsDefaults() = runBlocking {
        // The feed file holds only an empty object, so every value checked below comes from
        // FeedApi's defaults.
        backend.feedFile = File.createTempFile("feed", ".json").apply { writeText("{}"); deleteOnExit() }
        val f = FeedApi.load()
        val site = "https://www.vendor.example"
        assertEquals(listOf(site, "$site/blog", "$site/blog#shop", "Blog", "$site/subscribe", "Unsubscribe in one click"),
            listOf(f.home, f.blogUrl, f.shopUrl, f.blogTitle, f.newsletterEndpoint, f.newsletterConsent))
        assertTrue(f.posts.isEmpty() && f.items.isEmpty())
        assertNull(f.featured)
    }
}
