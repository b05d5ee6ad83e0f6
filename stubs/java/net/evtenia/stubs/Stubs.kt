/*
 * Brings up the stand-ins of stubs/ for one run under Robolectric: the backend server (emptied),
 * the WireGuard device (ShadowGoBackend, reset) and, unless [openVpnInstalled] is false, OpenVPN
 * for Android; [pakDir] replaces the pak the backend serves. Order it before the rule that launches
 * the activity.
 */
package net.evtenia.stubs

import androidx.test.core.app.ApplicationProvider
import com.wireguard.android.backend.ShadowGoBackend
import org.junit.rules.ExternalResource

class Stubs(private val openVpnInstalled: Boolean = true, private val pakDir: java.io.File? = null) : ExternalResource() {
    lateinit var backend: StubBackend
    var openVpn: OpenVpnForAndroid? = null

    override fun before() {
        // Android keeps one Application per process; Robolectric makes one per test, so the
        // process-wide view-model factory must forget the previous test's.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        backend = StubBackend.start()
        pakDir?.let { backend.pakDir = it }
        ShadowGoBackend.reset()
        if (openVpnInstalled) openVpn = OpenVpnForAndroid.install(ApplicationProvider.getApplicationContext())
    }
}
