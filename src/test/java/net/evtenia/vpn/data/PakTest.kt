/*
 * Runs Pak.sync against the backend from Stubs: publish() serves a new pak folder, and the
 * backend's hooks edit the served manifest or add entries. Each test checks the returned Result
 * and the files under filesDir/pak, where each version gets its own folder and current.txt names
 * the installed one.
 */
package net.evtenia.vpn.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import net.evtenia.stubs.Stubs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pak.sync against the pak host's stand-in: what it installs and what it refuses. */
@RunWith(RobolectricTestRunner::class)
class PakTest {
    @get:Rule val stubs = Stubs(openVpnInstalled = false)
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val paks get() = File(ctx.filesDir, "pak")

    /** Serves a pak whose strings say [hello]; each call makes a new version. */
    private fun publish(hello: String) {
        val dir = kotlin.io.path.createTempDirectory("pak").toFile()
        File(dir, "strings.json").writeText("""{"hello":"$hello","n":"${System.nanoTime()}"}""")
        stubs.backend.pakDir = dir
    }

    @Test fun aCurrentPakIsLeftAlone() = runBlocking {
        publish("hi")
        val first = Pak.sync(ctx)
        assertTrue(first.updated)
        // A second sync of the same pak reports no update, the same version and "up to date".
        assertEquals(Pak.Result(false, first.version, "up to date"), Pak.sync(ctx))
        // The request carries the installed version as have=, which tells the server what the app
        // holds.
        assertTrue(stubs.backend.requests.last().query.endsWith("have=${first.version}"))
    }

    @Test fun aBadManifestOrChecksumInstallsNothing() = runBlocking {
        publish("bad")
        // A digest that is not 64 characters long counts as malformed; the next edit gives a
        // well-formed digest that does not match the content.
        stubs.backend.pakManifestEdit = { it.put("sha256", "abc") }
        assertEquals("malformed manifest", Pak.sync(ctx).message)
        stubs.backend.pakManifestEdit = { it.put("sha256", "0".repeat(64)) }
        val r = Pak.sync(ctx)
        assertEquals("checksum mismatch", r.message)
        assertFalse(r.updated)
        // No installed folder other than current.txt may hold the rejected strings.
        assertFalse(paks.exists() && paks.list()!!.any { it != "current.txt" && File(paks, it).resolve("strings.json").readText().contains("bad") })
    }

    @Test fun anEntryOutsideTheFolderIsSkipped() = runBlocking {
        publish("ok")
        // The first entry climbs out of the pak folder with ../ segments and must be skipped,
        // while the nested flag path lands inside the version folder.
        stubs.backend.pakExtraEntries = mapOf("../../evil.txt" to "x", "assets/flags/de.png" to "y")
        val r = Pak.sync(ctx)
        assertTrue(r.updated)
        assertFalse(File(ctx.filesDir, "evil.txt").exists() || File(paks, "evil.txt").exists())
        assertTrue(File(paks, "${r.version}/assets/flags/de.png").isFile)
    }

    @Test fun aNewVersionReplacesTheOld() = runBlocking {
        publish("one")
        val one = Pak.sync(ctx).version
        publish("two")
        val two = Pak.sync(ctx).version
        assertEquals("two", Pak.s("hello", "?"))
        assertEquals(two, File(paks, "current.txt").readText())
        // Installing a newer version deletes the old version's folder.
        assertFalse(File(paks, one).exists())
    }
}
