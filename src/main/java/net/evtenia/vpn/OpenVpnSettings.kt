/*
 * Opens the system VPN settings screen through the activity's openSettings helper.
 */
package net.evtenia.vpn

import android.provider.Settings

internal class OpenVpnSettings(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.openSettings(Settings.ACTION_VPN_SETTINGS)
    }
}
