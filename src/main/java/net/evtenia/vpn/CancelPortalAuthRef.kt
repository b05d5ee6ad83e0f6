/*
 * Adapts a VpnViewModel into a no-argument callback that calls cancelPortalAuth. The arity of 0
 * and the signature string match that parameterless method.
 */
package net.evtenia.vpn

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class CancelPortalAuthRef(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        VpnViewModel::class.java,
        "cancelPortalAuth",
        "cancelPortalAuth()V",
        0
    ), Function0<Unit> {
    override fun invoke() {
        (this.receiver as VpnViewModel).cancelPortalAuth()
    }
}
