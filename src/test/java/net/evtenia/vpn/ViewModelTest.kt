/*
 * Builds VpnViewModel directly on the application context, with no activity, and drives branches
 * the screens hardly reach: re-registering a forgotten device, a final portal answer, which
 * refresh failure signs out, keeping the last good feed, and the OpenVPN plan rule. The Stubs rule
 * runs with the OpenVPN app absent. signedIn() seeds Store and the backend with one matching
 * session before the model is built, so the model's start-up load already sees it.
 */
package net.evtenia.vpn

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import net.evtenia.stubs.StubBackend
import net.evtenia.stubs.Stubs
import net.evtenia.vpn.data.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The view model's branches, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ViewModelTest {
    @get:Rule val stubs = Stubs(openVpnInstalled = false)
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store by lazy { Store(app) }
    private val backend get() = stubs.backend

    /**
     * Gives up after ten seconds of wall time; each step sleeps 10 ms so network threads progress,
     * then idles the main looper 100 ms so posted results and timers run.
     */
    private fun waitFor(what: String, vm: VpnViewModel, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; state: ${vm.ui.value}" }
            Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** A view model whose store holds a session for an account the server knows. */
    private fun signedIn(): VpnViewModel {
        // The account, Store's token and email, and the backend's session must all agree before
        // the model exists, or its first account load would not find the session.
        backend.accounts["eve@example.com"] = StubBackend.Acct("eve@example.com", "secret123", "Eve")
        store.accountToken = "tok-eve"; store.accountEmail = "eve@example.com"
        backend.sessions["tok-eve"] = "eve@example.com"
        return VpnViewModel(app).also { vm -> waitFor("account", vm) { vm.ui.value.account != null && vm.ui.value.servers.isNotEmpty() } }
    }

    @Test fun aStaleDeviceTokenRegistersAgain() {
        // A null prepare result means VPN consent counts as given, so connect() needs no activity.
        ShadowVpnService.setPrepareResult(null)
        val vm = signedIn()
        vm.connect(); waitFor("connected", vm) { vm.ui.value.conn == Conn.ON }
        val old = store.deviceToken
        vm.disconnect(); waitFor("off", vm) { vm.ui.value.conn == Conn.OFF }
        backend.devices.clear() // the server forgets the device
        vm.connect(); waitFor("connected again", vm) { vm.ui.value.conn == Conn.ON }
        assertNotEquals(old, store.deviceToken)
        assertEquals(store.deviceToken, backend.devices.keys.single())
        // The expected trace: the first connect registers, the second calls /connect with the old
        // token, is refused because the device is gone, and registers again.
        assertEquals(listOf("/register", "/connect", "/register"),
            backend.requests.map { it.path.removePrefix("/v1/vpn") }.filter { it == "/register" || it == "/connect" })
    }

    @Test fun aFinalPortalAnswerStopsThePoll() {
        val vm = VpnViewModel(app)
        // A zero lifetime makes the link expire at once, so the very first poll gets the expired
        // answer.
        backend.linkTtlMs = 0
        var opened: String? = null
        vm.portalAuth(true) { opened = it }
        waitFor("stopped", vm) { vm.ui.value.error != null }
        assertEquals("This sign-in link has expired.", vm.ui.value.error)
        assertTrue(opened!!.contains("/portal/signup?link="))
        assertFalse(vm.ui.value.waitingPortal)
        val polls = backend.requests.count { it.path.endsWith("/link/poll") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Exactly one poll ran, and ten more seconds of idling add none.
        assertEquals(1, polls)
        assertEquals(polls, backend.requests.count { it.path.endsWith("/link/poll") })
    }

    @Test fun onlyASignedOutAnswerEndsTheSession() {
        val vm = signedIn()
        backend.stop() // unreachable: the session stays
        vm.refreshAccount()
        // The sleep lets the failed request return on its own thread, and the idles deliver its
        // result before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(vm.ui.value.signedIn && store.isSignedIn)
        // A fresh backend knows the account but holds no session for the stored token, so the next
        // refresh gets a signed-out answer; the test expects only that answer to clear the token
        // and the account.
        val live = StubBackend.start()
        live.accounts["eve@example.com"] = StubBackend.Acct("eve@example.com", "secret123", "Eve") // no session: 401
        vm.refreshAccount()
        waitFor("signed out", vm) { !vm.ui.value.signedIn }
        assertNull(store.accountToken)
        assertNull(vm.ui.value.account)
    }

    @Test fun aFailedFeedKeepsTheLastGoodOne() {
        val vm = VpnViewModel(app)
        waitFor("feed", vm) { vm.ui.value.feed != null }
        val good = vm.ui.value.feed
        backend.feedUp = false
        vm.refreshFeed()
        // Two feed requests are the one made at start-up and the refresh against the failing feed.
        waitFor("request", vm) { backend.requests.count { it.path == "/feed/extension.json" } == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(good, vm.ui.value.feed)
        // With a good feed still held, the failed refresh is expected to leave feedFailed false.
        assertFalse(vm.ui.value.feedFailed)
    }

    @Test fun openVpnNeedsAPlanThatAllowsItSaveOnTheFreeLocation() {
        val vm = VpnViewModel(app) // signed out: no plan allows OpenVPN
        waitFor("servers", vm) { vm.ui.value.servers.isNotEmpty() }
        vm.chooseServer("se-sto")
        waitFor("chosen", vm) { store.serverId == "se-sto" }
        vm.connect()
        waitFor("refused", vm) { vm.ui.value.error != null }
        // Stockholm is registered as wireguard because no plan allows OpenVPN here, and the
        // backend refuses it for that protocol.
        assertEquals("wireguard", JSONObject(backend.requests.last { it.path.endsWith("/register") }.body).getString("protocol"))
        assertEquals("Stockholm doesn't offer wireguard.", vm.ui.value.error)
        assertFalse(vm.ui.value.openvpnAppMissing)
        vm.dismissError()
        // The free location is where OpenVPN is allowed without a plan, so the connect switches
        // Store to openvpn and then meets the missing app.
        vm.chooseServer("ovpn-free")
        waitFor("chosen", vm) { store.serverId == "ovpn-free" }
        vm.connect()
        waitFor("reported", vm) { vm.ui.value.error != null }
        assertEquals("openvpn", store.proto)
        assertTrue(vm.ui.value.openvpnAppMissing)
    }
}
