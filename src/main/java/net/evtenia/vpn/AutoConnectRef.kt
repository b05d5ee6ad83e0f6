/*
 * Adapts a VpnViewModel into a Boolean callback that passes each value to setAutoConnect. The
 * receiver is cast at call time, so it must be a VpnViewModel.
 */
package net.evtenia.vpn

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class AutoConnectRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    VpnViewModel::class.java,
    "setAutoConnect",
    "setAutoConnect(Z)V",
    0
), Function1<Boolean, Unit> {
    override fun invoke(on: Boolean) {
        (this.receiver as VpnViewModel).setAutoConnect(on)
    }
}
