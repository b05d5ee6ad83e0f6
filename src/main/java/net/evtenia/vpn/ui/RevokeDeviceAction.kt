/*
 * When run, calls the revoke callback with the captured device's id.
 */
package net.evtenia.vpn.ui

import net.evtenia.vpn.data.Device

internal class RevokeDeviceAction(private val onRevoke: (String) -> Unit, private val device: Device) : () -> Unit {
    override fun invoke() = onRevoke(device.id)
}
