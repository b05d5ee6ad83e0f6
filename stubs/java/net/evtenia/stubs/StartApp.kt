/*
 * The start command's host part (README: "Start the app"): starts the app the way Android does,
 * under Robolectric — the Application (AlphaVpnApp), then MainActivity — with the stand-ins of
 * stubs/ up, lets the first screen settle and writes it to target/start-screenshot.png. It adds no
 * behaviour of the app's own.
 */
package net.evtenia.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import net.evtenia.vpn.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule(order = 0) val stubs = Stubs()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Network replies arrive on other threads: give them a moment, then let the UI settle.
        Thread.sleep(1500)
        app.waitForIdle()
        val out = File("target/start-screenshot.png")
        screenshot(app.activity, out)
        println("Started ${app.activity.javaClass.name}; screenshot of the first screen: ${out.absolutePath}")
    }

    companion object {
        /** Draws the activity's window into a PNG file. */
        fun screenshot(activity: android.app.Activity, out: File) {
            val v = activity.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            activity.runOnUiThread { v.draw(Canvas(bmp)) }
            out.parentFile?.mkdirs()
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
