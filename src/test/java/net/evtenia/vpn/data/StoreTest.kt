/*
 * Checks Store's reading rules on a Robolectric context: blank values read as absent, or as the
 * default protocol, and clearDevice drops only the device credentials and the protocol.
 */
package net.evtenia.vpn.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val store = Store(ApplicationProvider.getApplicationContext())

    @Test fun blankReadsAsAbsent() {
        // Whitespace alone counts as blank too.
        store.serverId = "  "
        assertNull(store.serverId)
        store.proto = ""
        assertEquals("wireguard", store.proto)
    }

    @Test fun clearDeviceKeepsTheAccountAndTheChoices() {
        store.accountToken = "acc"; store.deviceToken = "dev"; store.privateKey = "k"; store.proto = "openvpn"
        store.serverId = "nl-ams"; store.autoConnect = true
        // The device uid is read before clearing so the test can show it survives clearDevice.
        val uid = store.deviceUid
        store.clearDevice()
        assertEquals(listOf(null, null, "wireguard"), listOf(store.deviceToken, store.privateKey, store.proto))
        assertEquals(listOf("acc", "nl-ams", uid), listOf(store.accountToken, store.serverId, store.deviceUid))
        assertEquals(true, store.autoConnect)
    }
}
