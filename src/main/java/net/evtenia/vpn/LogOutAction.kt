/*
 * Adapts a VpnViewModel into a no-argument callback that starts logOut. It discards the returned
 * Job, so the caller cannot await it.
 */
package net.evtenia.vpn

import kotlin.jvm.internal.AdaptedFunctionReference

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class LogOutAction(receiver: Any) : AdaptedFunctionReference(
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
