/*
 * Forwards the same way as LogOutAction. It is a no-argument callback that calls logOut on the
 * VpnViewModel receiver and drops the returned Job.
 */
package net.evtenia.vpn

import kotlin.jvm.internal.AdaptedFunctionReference

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class LogOutRef(receiver: Any) : AdaptedFunctionReference(
    0,
    receiver,
    VpnViewModel::class.java,
    "logOut",
    "logOut()Lkotlinx/coroutines/Job;",
    8
), Function0<Unit> {
    override fun invoke() {
        (this.receiver as VpnViewModel).logOut()
    }
}
