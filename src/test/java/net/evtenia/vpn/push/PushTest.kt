/*
 * Drives AlphaMessagingService as the push service would, calling onNewToken and onMessageReceived
 * directly, then checks its alpha_push preferences, the backend's push devices and request log,
 * and the posted notification. Token registration finishes on other threads, so the tests poll
 * until last_token changes; the notification is checked at once after the call.
 */
package net.evtenia.vpn.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import net.evtenia.stubs.Stubs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push as the push service drives it: a token, then messages. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val stubs = Stubs(openVpnInstalled = false)
    private val service = Robolectric.buildService(AlphaMessagingService::class.java).create().get()
    private val prefs get() = service.getSharedPreferences("alpha_push", Context.MODE_PRIVATE)

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Unlike the other files' waitFor, this one only sleeps and never idles the main looper,
        // so the work must finish on its own threads.
        while (!cond()) { check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }; Thread.sleep(20) }
    }

    @Test fun aNewTokenRegistersThisDevice() {
        service.onNewToken("fcm-1")
        waitFor("registered") { prefs.getString("last_token", null) == "fcm-1" }
        val d = stubs.backend.push.values.single()
        // The device id and key kept in preferences must match the backend's record, which holds
        // the new token.
        assertEquals(listOf(d.id, d.key, "fcm-1"), listOf(prefs.getString("device_id", ""), prefs.getString("device_key", ""), d.token))
    }

    @Test fun aRefreshUpdatesTheTokenAndARefusalRegistersAgain() {
        service.onNewToken("fcm-1")
        waitFor("registered") { prefs.getString("last_token", null) == "fcm-1" }
        val first = prefs.getString("device_id", "")
        service.onNewToken("fcm-2")
        waitFor("refreshed") { prefs.getString("last_token", null) == "fcm-2" }
        // A token refresh updates the existing device through /token rather than registering a new
        // one.
        assertEquals("fcm-2", stubs.backend.push[first]!!.token)
        stubs.backend.push.clear() // the server forgets the device: its key is refused
        service.onNewToken("fcm-3")
        waitFor("registered again") { prefs.getString("last_token", null) == "fcm-3" }
        assertNotEquals(first, prefs.getString("device_id", ""))
        // The trace: fcm-1 registers, fcm-2 updates the token, fcm-3's update is refused for the
        // forgotten device, and the service registers again.
        assertEquals(listOf("/v1/inapp/register", "/v1/inapp/token", "/v1/inapp/token", "/v1/inapp/register"),
            stubs.backend.requests.map { it.path })
    }

    @Test fun aMessageIsShownAndOpensItsUrl() {
        service.onMessageReceived(RemoteMessage.Builder("app@push").addData("title", "New location")
            .addData("body", "Oslo is up.").addData("url", "https://www.vendor.example/blog/oslo").build())
        val n = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("New location", shadowOf(n).contentTitle)
        assertEquals("Oslo is up.", shadowOf(n).contentText)
        // The content intent is expected to be an ACTION_VIEW on the message's url.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW to "https://www.vendor.example/blog/oslo", open.action to open.data.toString())
    }
}
