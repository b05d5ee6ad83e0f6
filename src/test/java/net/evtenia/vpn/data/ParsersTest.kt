/*
 * Feeds hand-written JSON to the model parsers and checks the values they fall back to for missing
 * keys, together with small helpers the screens rely on: a server's flag and place text,
 * humanBytes formatting, and the order ServerLatencyComparator gives.
 */
package net.evtenia.vpn.data

import net.evtenia.vpn.ServerLatencyComparator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The JSON parsers' defaults and the small rules the screens rest on. */
class ParsersTest {

    @Test fun accountDefaults() {
        val a = Account.from(JSONObject())
        assertEquals(listOf("", "Free", 1, 0), listOf(a.email, a.planName, a.deviceLimit, a.devicesLeft))
        assertNull(a.daysLeft)
        assertFalse(a.openvpn)
        // A numeric days_left is kept, while an explicit null stays null and does not become 0.
        assertEquals(12, Account.from(JSONObject("""{"subscription":{"days_left":12}}""")).daysLeft)
        assertNull(Account.from(JSONObject("""{"subscription":{"days_left":null}}""")).daysLeft)
        val d = Account.from(JSONObject("""{"devices":[{"id":"d1","ip":"10.0.0.2"}]}""")).devices.single()
        // Missing device fields default to empty strings, false and 0.
        assertEquals(Device("d1", "", "", "10.0.0.2", false, 0), d)
    }

    @Test fun deviceStatusNamesTheServerByIdWhenUnnamed() {
        // With no server name, serverName falls back to the server's id.
        assertEquals("de-fra", DeviceStatus.from(JSONObject("""{"server":{"id":"de-fra"}}""")).serverName)
        val s = DeviceStatus.from(JSONObject())
        assertEquals(listOf("", "", 0.0, false), listOf(s.serverName, s.planName, s.dataCap, s.overCap))
    }

    @Test fun serverDefaultsFlagAndPlace() {
        // The country code is padded and lower-case, yet still yields a flag, so it is trimmed and
        // read without regard to case.
        val s = Server.from(JSONObject("""{"id":"x","cc":" us ","city":"","country":"United States"}"""))
        assertEquals(listOf("wireguard"), s.protocols)
        assertEquals("\uD83C\uDDFA\uD83C\uDDF8", s.flag)
        assertEquals("United States", s.where)
        // A code containing a digit yields no flag, and a blank city leaves only the country in
        // where.
        assertEquals("", s.copy(cc = "U1").flag)
        assertEquals("Paris, France", s.copy(city = "Paris", country = "France").where)
    }

    @Test fun planAndTunnelDefaults() {
        val p = Plan.from(JSONObject("""{"id":"p"}"""))
        assertEquals(listOf("month", 1, 0, 0.0), listOf(p.period, p.devices, p.dataGb, p.price))
        val t = Tunnel.from(JSONObject())
        assertEquals(listOf("local", 25, 1420), listOf(t.server, t.keepalive, t.mtu))
        assertEquals(listOf("0.0.0.0/0", "::/0"), t.allowedIps)
        assertEquals(listOf("10.0.0.0/8"), Tunnel.from(JSONObject("""{"allowed_ips":["10.0.0.0/8"]}""")).allowedIps)
    }

    @Test fun humanBytesSteps() {
        // Worked steps: 1023 stays in bytes; 1536 is 1.5 KB, shown whole as "2 KB"; 5,242,880 is 5
        // × 1024² and 1,610,612,736 is 1.5 × 1024³, both with one decimal; a negative value stays
        // in bytes.
        assertEquals(listOf("1023 B", "2 KB", "5.0 MB", "1.5 GB", "2.0 TB", "-5 B"),
            listOf(1023.0, 1536.0, 5_242_880.0, 1_610_612_736.0, 2_199_023_255_552.0, -5.0).map { humanBytes(it) })
    }

    @Test fun unmeasuredServersSortLast() {
        val s = Server("a", "", "", "", "", "", true, 0)
        // Latency 0 and -1 count as unmeasured: the measured servers sort fastest first, then
        // "none" at 0 comes before "neg" at -1.
        val sorted = listOf(s.copy(id = "none"), s.copy(id = "slow", latency = 90), s.copy(id = "neg", latency = -1), s.copy(id = "fast", latency = 12))
            .sortedWith(ServerLatencyComparator())
        assertEquals(listOf("fast", "slow", "none", "neg"), sorted.map { it.id })
    }
}
