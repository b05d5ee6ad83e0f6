package net.evtenia.vpn

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The OpenVPN leg when OpenVPN for Android is not installed. */
class OpenVpnMissingTest : AppTest(openVpnInstalled = false) {

    @Test fun aMissingOpenVpnAppIsReportedWithTheWayToGetIt() {
        signUp()
        click("Servers"); click("Stockholm")
        click("Home"); click("Connect")
        val system = lastStarted()
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app.activity).receiveResult(system, Activity.RESULT_OK, null)
        waitFor("reported") { ui.openvpnAppMissing && shows("OpenVPN for Android is not installed") }
        assertTrue(ui.error!!.startsWith("OpenVPN for Android is needed"))
        assertEquals(Conn.OFF, ui.conn)
        assertTrue(backend.devices.isEmpty())
        click("Get OpenVPN for Android")
        assertEquals("https://play.google.com/store/apps/details?id=de.blinkt.openvpn", lastStarted().data.toString())
    }
}
