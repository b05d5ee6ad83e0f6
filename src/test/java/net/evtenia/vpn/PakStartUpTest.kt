/*
 * Writes a pak folder before the activity starts, then expects the start-up sync to install it and
 * apply its accent colour and strings, and later API calls to send its version in a header.
 */
package net.evtenia.vpn

import androidx.compose.ui.graphics.Color
import java.io.File
import net.evtenia.vpn.data.Pak
import org.junit.Assert.assertEquals
import org.junit.Test

/** A pak published before the app starts: the start-up sync installs it and the app follows it. */
class PakStartUpTest : AppTest(pakDir = kotlin.io.path.createTempDirectory("pak").toFile().apply {
    File(this, "theme.json").writeText("""{"accent":"#123456"}""")
    /**
     * The nanoTime value makes the file's content different on every run.
     */
    File(this, "strings.json").writeText("""{"home.traffic":"Live traffic","n":"${System.nanoTime()}"}""")
}) {
    @Test fun startUpSyncInstallsThePakAndApiSendsItsVersion() {
        waitFor("installed") { ui.notice?.startsWith("Resources updated") == true }
        assertEquals("${ui.pak}", File(app.activity.filesDir, "pak/current.txt").readText())
        assertEquals(Color(0xFF123456), Pak.color("accent", Color.Red))
        skipOnboarding()
        // Home shows this string in capitals, so the check looks for the upper-cased text.
        waitFor("pak copy on Home") { shows("LIVE TRAFFIC") }
        click("Servers")
        waitFor("servers call") { backend.requests.any { it.path.endsWith("/servers") && it.headers["x-alpha-pak"] == ui.pak } }
    }
}
