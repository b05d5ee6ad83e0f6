/*
 * Runs each user flow through MainActivity with the AppTest helpers: it taps by text, waits on the
 * view model's ui state and reads the intents the activity started. Most tests first call
 * skipOnboarding or signUp, so they begin on the shell or signed in, and connect() also accepts
 * the system VPN consent. Each flow is checked in up to three places: what the screen shows, what
 * Store kept, and what the backend recorded in its devices, sessions, requests and checkouts.
 */
package net.evtenia.vpn

import android.Manifest
import android.app.Activity
import com.wireguard.android.backend.ShadowGoBackend
import net.evtenia.vpn.data.Pak
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.robolectric.Shadows.shadowOf

/** The app's user flows, each run from MainActivity as a user runs it. */
class UserFlowsTest : AppTest() {

    /**
     * A first launch begins with the onboarding slides, and Skip must both reveal the tab shell
     * and persist the onboarded flag in Store.
     */
    @Test fun startShowsOnboardingThenTheShell() {
        waitFor("first slide") { shows("Private, secure internet in one tap") }
        click("Continue")
        waitFor("second slide") { shows("Appear wherever you need to be") }
        click("Skip")
        waitFor("the shell") { shows("Servers") && shows("Discover") }
        assertTrue(store.onboarded)
    }

    @Test fun onboardingCreateAccountStartsPortalSignup() {
        // Three Continues reach the last slide, which holds the create-account button; tapping it
        // should open the portal signup in the browser and count onboarding as done.
        repeat(3) { click("Continue") }
        click("Create a free account")
        assertTrue(lastStarted().data.toString().startsWith("https://www.vendor.example/portal/signup?link="))
        assertTrue(ui.onboarded)
        assertTrue(shows("Finish signing in in your browser"))
    }

    @Test fun portalSignInStoresTheSessionAndShowsTheAccount() {
        signUp("ann@example.com")
        assertEquals("ann@example.com", store.accountEmail)
        assertTrue(store.accountToken in backend.sessions)
        waitFor("account screen") { shows("ann@example.com") && shows("Log out") }
    }

    @Test fun portalCancelStopsThePoll() {
        skipOnboarding()
        click("Sign in"); click("Sign in with Alpha XP")
        click("Cancel")
        // The poll count is taken after Cancel, so six seconds more on the app's clock must add
        // none; any poll timer still running would raise the count.
        val polls = backend.requests.count { it.path.endsWith("/link/poll") }
        advance(6000)
        assertEquals(polls, backend.requests.count { it.path.endsWith("/link/poll") })
        assertTrue(shows("Sign in with Alpha XP"))
    }

    @Test fun accountShowsPlanDataAndDevices() {
        signUp()
        click("Home"); connect()
        click("Account")
        waitFor("device listed") { ui.account?.devices?.size == 1 }
        // The free account allows two devices, so the one device registered by connect() leaves "1
        // of 2 devices left".
        assertTrue(shows("Free") && shows("of 10.0 GB used") && shows("1 of 2 devices left") && shows("online"))
    }

    @Test fun buyOpensTheCheckoutAndTheAccountStaysUnpaid() {
        signUp("bob@example.com")
        click("Plans")
        waitFor("plans") { ui.plans.isNotEmpty() && shows("4.99 EUR / month") }
        click("Buy Plus")
        waitFor("checkout") { backend.checkouts.isNotEmpty() }
        // The checkout address must carry a single word-character id and the plus plan in its
        // query, and the backend records one checkout for this account and plan.
        assertTrue(lastStarted().data.toString().matches(Regex("https://www.vendor.example/checkout/\\w+\\?plan=plus")))
        assertEquals("bob@example.com" to "plus", backend.checkouts.single())
        // Opening the checkout alone is expected to leave the account unpaid.
        assertFalse(ui.account!!.paid)
    }

    @Test fun revokeRemovesTheDeviceAndDropsThisOnesTunnel() {
        signUp()
        click("Home"); connect()
        click("Account"); click("Revoke")
        waitFor("device gone") { backend.devices.isEmpty() && ui.account?.devices?.isEmpty() == true }
        waitFor("tunnel down") { ui.conn == Conn.OFF }
        // Revoking this device must also clear the stored device token, so a later connect has to
        // register again.
        assertNull(store.deviceToken)
    }

    @Test fun signOutThisDeviceFreesItsSlot() {
        signUp()
        click("Home"); connect()
        click("Account"); click("Sign out this device")
        waitFor("released") { backend.devices.isEmpty() && store.deviceToken == null }
        assertEquals(Conn.OFF, ui.conn)
        // Unlike Log out, this keeps the account session and frees only the device slot.
        assertTrue(store.isSignedIn)
    }

    @Test fun logOutEndsTheSession() {
        signUp()
        val token = store.accountToken
        click("Log out")
        waitFor("signed out") { !ui.signedIn }
        assertFalse(token in backend.sessions)
        assertFalse(store.isSignedIn)
        assertTrue(shows("Sign in with Alpha XP"))
    }

    @Test fun autoConnectSwitchIsStored() {
        signUp()
        // The first toggleable node is taken as the auto-connect switch; scrolling is wrapped in
        // runCatching because it throws when the node sits in no scrollable container.
        app.onNode(isToggleable()).apply { runCatching { performScrollTo() } }.performClick()
        waitFor("stored") { store.autoConnect }
        // A null prepare result makes the system report VPN consent as already given, so the
        // recreated activity can connect with no consent screen.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
        app.activityRule.scenario.recreate() // the next start, with VPN consent already given
        waitFor("auto-connected") { ui.conn == Conn.ON }
    }

    @Test fun shortcutsStartTheirScreens() {
        signUp()
        // Each shortcut is tapped and its started intent collected in order, so seen[i] matches
        // the label at index i of this list.
        val seen = listOf("System VPN settings", "Notification settings", "Support", "Share the app", "Browser extension").map {
            click(it); lastStarted()
        }
        assertEquals("android.settings.VPN_SETTINGS", seen[0].action)
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", seen[1].action)
        assertEquals("https://support.vendor.example/", seen[2].data.toString())
        assertEquals(android.content.Intent.ACTION_CHOOSER, seen[3].action)
        assertEquals("https://addons.mozilla.org/firefox/addon/alphavpn/", seen[4].data.toString())
    }

    @Test fun serversTabListsLocationsAndFreeOnes() {
        skipOnboarding()
        click("Servers")
        waitFor("list") { shows("Frankfurt") && shows("Amsterdam") && shows("0% load") }
        // United States is expected to lead to the browser extension offer, not to a connection.
        click("United States")
        click("Get the extension")
        assertEquals("https://addons.mozilla.org/firefox/addon/alphavpn/", lastStarted().data.toString())
    }

    @Test fun pickingAServerWhileConnectedMovesTheTunnel() {
        skipOnboarding()
        connect()
        click("Servers"); click("Amsterdam")
        waitFor("moved") {
            // The move counts as done only when Store, the connection state and the WireGuard
            // tunnel's single peer endpoint all name the Amsterdam server; the backend device must
            // follow too.
            store.serverId == "nl-ams" && ui.conn == Conn.ON &&
                ShadowGoBackend.tunnels["AlphaVPN"]?.config?.peers?.single()?.endpoint?.get()?.host == "nl-ams.vendor.example"
        }
        assertEquals("nl-ams", backend.devices.values.single().server)
    }

    @Test fun connectOverWireGuardShowsTrafficThenDisconnects() {
        skipOnboarding()
        connect()
        waitFor("shown") { shows("Disconnect") }
        assertEquals("de-fra", backend.devices.values.single().server)
        // The counters move by 4,000,000 bytes received; 4,000,000 / 1,048,576 ≈ 3.81, which the
        // screen shows as "3.8 MB received".
        ShadowGoBackend.advance(4_000_000, 1_000_000)
        waitFor("traffic") { ui.rx == 4_000_000L && shows("3.8 MB received") }
        click("Disconnect")
        waitFor("off") { ui.conn == Conn.OFF && shows("Connect") }
        assertEquals(com.wireguard.android.backend.Tunnel.State.DOWN, ShadowGoBackend.tunnels["AlphaVPN"]!!.state)
    }

    @Test fun openVpnLegRunsThroughTheOtherApp() {
        signUp()
        click("Servers"); click("Stockholm")
        click("Home"); click("Connect")
        acceptVpnConsent()
        // Two consents follow each other: the system VPN consent first, then the OpenVPN app's own
        // permission screen, picked out by its package name.
        val consent = lastStarted { it.component?.packageName == "de.blinkt.openvpn" }
        // The consent is granted on the app's side before the result is delivered, so the connect
        // that the result triggers succeeds.
        stubs.openVpn!!.consentGranted = true
        shadowOf(app.activity).receiveResult(consent, Activity.RESULT_OK, null)
        waitFor("connected") { ui.conn == Conn.ON && stubs.openVpn!!.state == "CONNECTED" }
        // The profile handed over must point at the Stockholm host on port 1194.
        assertTrue(stubs.openVpn!!.profile!!.contains("remote se-sto.vendor.example 1194"))
        assertEquals("openvpn", ui.proto)
    }

    @Test fun discoverShowsTheFeedAndOpensArticles() {
        skipOnboarding()
        click("Discover")
        waitFor("feed") { shows("Why a VPN on café Wi-Fi") && shows("Privacy starter kit") }
        click("Why a VPN on café Wi-Fi")
        assertEquals("https://www.vendor.example/blog/cafe-wifi", lastStarted().data.toString())
    }

    @Test fun newsletterSignUpShowsTheResult() {
        skipOnboarding()
        click("Discover")
        waitFor("feed") { ui.feed != null }
        // The newsletter form lies below the feed, so the first scrollable container is scrolled
        // to it before typing into the first text field.
        app.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Get new posts by email"))
        app.onNode(hasSetTextAction()).apply { runCatching { performScrollTo() } }.performTextInput("cat@example.com")
        click("Subscribe")
        waitFor("result") { shows("confirm the link we sent to cat@example.com") }
        assertTrue("cat@example.com" in backend.newsletter)
    }

    @Test fun errorsShowInTheSnackbarWithTheGlowThenClear() {
        skipOnboarding()
        // Calling portalAuth directly with a no-op opener starts the poll without a browser intent
        // to consume.
        app.activity.vm.portalAuth(false) { }
        waitFor("link opened") { ui.waitingPortal }
        // Clearing the backend's links makes the next poll meet a link it does not know.
        backend.links.clear()
        waitFor("error shown") { shows("This sign-in link is unknown.") }
        // errorGlow is private, so it is read by reflection; it must be true while the error
        // shows.
        assertTrue(app.activity.javaClass.getDeclaredField("errorGlow").let { it.isAccessible = true
            (it.get(app.activity) as androidx.compose.runtime.MutableState<*>).value == true })
        // Both the Compose clock and the main looper are moved ten seconds so the snackbar timeout
        // and the error clearing both fire.
        app.mainClock.advanceTimeBy(10_000); advance(10_000)
        waitFor("cleared") { ui.error == null }
    }

    @Test fun notificationPermissionIsAskedOnce() {
        // The permission is requested at launch with no user action; single() also fails if that
        // request asked for more than one permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app.activity).lastRequestedPermission?.requestedPermissions?.single())
    }
}
