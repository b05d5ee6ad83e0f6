package net.evtenia.vpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import net.evtenia.stubs.Stubs
import net.evtenia.vpn.data.Store
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Runs the app from MainActivity with the stand-ins up; helpers act as the user (and the browser) would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(openVpnInstalled: Boolean = true, pakDir: java.io.File? = null) {
    @get:Rule(order = 0) val stubs = Stubs(openVpnInstalled, pakDir)
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    val backend get() = stubs.backend
    val ui get() = app.activity.vm.ui.value
    val store get() = Store(app.activity)

    /** Lets the app's timers run [ms] ahead and its network replies land. */
    fun advance(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        app.waitForIdle()
    }

    /** Waits for [cond], letting the app's clock run 100 ms a step so its timers fire as they would. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; state: $ui" }
            Thread.sleep(15); advance(100)
        }
    }

    fun click(text: String) {
        // A snackbar covers the bottom of the screen until it times out.
        if (ui.notice != null || ui.error != null) { app.mainClock.advanceTimeBy(5_000); advance() }
        waitFor("'$text' on screen") { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        advance()
    }

    fun shows(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits for the app to start an activity (browser, settings, consent …) that [which] accepts; the others are dropped. */
    fun lastStarted(which: (Intent) -> Boolean = { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }): Intent {
        var found: Intent? = null
        waitFor("an activity started") {
            while (found == null) found = (shadowOf(app.activity).nextStartedActivity ?: break).takeIf(which)
            found != null
        }
        return found!!
    }

    /** Accepts the system's VPN consent that the app asked for, as the user does the first time. */
    fun acceptVpnConsent() {
        val consent = lastStarted()
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app.activity).receiveResult(consent, Activity.RESULT_OK, null)
    }

    /** Taps Connect and accepts the system's VPN consent. */
    fun connect() {
        click("Connect")
        acceptVpnConsent()
        waitFor("connected") { ui.conn == Conn.ON }
    }

    fun skipOnboarding() { click("Skip"); waitFor("onboarding done") { ui.onboarded } }

    /** Completes the portal page at [url] as a person would in the browser: opens it, fills the form, submits. */
    fun completePortal(url: String, fields: Map<String, String>): Int {
        val page = URL(url).readText()
        val action = Regex("action=\"([^\"]+)\"").find(page)!!.groupValues[1]
        val link = Regex("name=link value=\"([^\"]+)\"").find(page)!!.groupValues[1]
        val c = URL(URL(url), action).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { o ->
            o.write((fields + ("link" to link)).entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.toByteArray())
        }
        return c.responseCode.also { c.disconnect() }
    }

    /** Signs up through the portal from the Account tab; the poll picks the session up. */
    fun signUp(email: String = "ann@example.com") {
        skipOnboarding()
        click("Sign in"); click("Create an account")
        val url = lastStarted().data.toString()
        completePortal(url, mapOf("email" to email, "password" to "correct horse", "name" to "Ann"))
        waitFor("signed in") { ui.signedIn && ui.account != null }
    }
}
