/*
 * Stand-in for OpenVPN for Android, the other app that OpenVpnBridge binds to: its AIDL service
 * (IOpenVPNAPIService, from stubs/aidl). It asks for consent until the user grants it, then runs a
 * profile it can read through CONNECTING to CONNECTED, and reports NOPROCESS on disconnect.
 * [install] puts its package into Robolectric's package manager and registers it for binding.
 */
package net.evtenia.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import de.blinkt.openvpn.api.IOpenVPNAPIService
import de.blinkt.openvpn.api.IOpenVPNStatusCallback
import org.robolectric.Shadows.shadowOf

class OpenVpnForAndroid : IOpenVPNAPIService.Stub() {
    /** Set when the user accepts the consent screen. */
    @Volatile var consentGranted = false
    var state = "NOPROCESS"; private set
    /** The profile of the last start. */
    var profile: String? = null; private set
    private val callbacks = mutableListOf<IOpenVPNStatusCallback>()

    override fun prepare(packageName: String?): Intent? =
        if (consentGranted) null else Intent().setClassName(PKG, "$PKG.api.ConfirmDialog").putExtra("caller", packageName)

    override fun prepareVPNService(): Intent? = null

    override fun startVPN(inlineConfig: String?) {
        check(consentGranted) { "Not allowed by the user" }
        profile = inlineConfig
        val lines = inlineConfig.orEmpty().lines().map { it.trim() }
        // A profile it can read names the client mode and at least one remote.
        if ("client" !in lines || lines.none { it.startsWith("remote ") }) {
            report("NOPROCESS", "Error reading the profile"); return
        }
        report("CONNECTING", "Connecting to ${lines.first { it.startsWith("remote ") }.removePrefix("remote ")}")
        report("CONNECTED", "Connected")
    }

    override fun disconnect() = report("NOPROCESS", "Disconnected")

    override fun registerStatusCallback(cb: IOpenVPNStatusCallback) {
        synchronized(callbacks) { callbacks += cb }
        cb.newStatus(null, state, "", "LEVEL_NOTCONNECTED")
    }

    override fun unregisterStatusCallback(cb: IOpenVPNStatusCallback) { synchronized(callbacks) { callbacks -= cb } }

    private fun report(s: String, msg: String) {
        state = s
        synchronized(callbacks) { callbacks.toList() }.forEach { it.newStatus(null, s, msg, "LEVEL_$s") }
    }

    companion object {
        const val PKG = "de.blinkt.openvpn"

        /** Installs the app and its API service on the Robolectric device. */
        fun install(app: Application): OpenVpnForAndroid {
            val svc = OpenVpnForAndroid()
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = PKG })
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent("$PKG.api.IOpenVPNAPIService").setPackage(PKG),
                ComponentName(PKG, "$PKG.api.ExternalOpenVPNService"), svc)
            return svc
        }
    }
}
