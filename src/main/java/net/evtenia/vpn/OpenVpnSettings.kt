package net.evtenia.vpn

import android.provider.Settings
import kotlin.jvm.internal.Lambda

internal class OpenVpnSettings(
    private val activity: MainActivity
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Standard Android action string for the system VPN settings screen.
        activity.openSettings(Settings.ACTION_VPN_SETTINGS)
    }
}
