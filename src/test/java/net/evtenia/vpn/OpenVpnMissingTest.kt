/*
 * Connects to Stockholm with the OpenVPN app reported absent, then expects the flag, the error and
 * a snackbar naming it, the tunnel left off, and the button that opens the app's store page.
 */
package net.evtenia.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The OpenVPN leg when OpenVPN for Android is not installed. */
class OpenVpnMissingTest : AppTest(openVpnInstalled = false) {

    @Test fun aMissingOpenVpnAppIsReportedWithTheWayToGetIt() {
        signUp()
        click("Servers"); click("Stockholm")
        click("Home"); click("Connect")
        acceptVpnConsent()
        waitFor("reported") { ui.openvpnAppMissing && shows("OpenVPN for Android is not installed") }
        assertTrue(ui.error!!.startsWith("OpenVPN for Android is needed"))
        assertEquals(Conn.OFF, ui.conn)
        // An empty device map shows that the attempt registered nothing on the backend.
        assertTrue(backend.devices.isEmpty())
        click("Get OpenVPN for Android")
        assertEquals("https://play.google.com/store/apps/details?id=de.blinkt.openvpn", lastStarted().data.toString())
    }
}
