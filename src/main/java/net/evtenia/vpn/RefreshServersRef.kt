/*
 * Adapts a VpnViewModel into a no-argument callback that starts refreshServers. The returned Job
 * is discarded, so a caller cannot tell when the refresh ends.
 */
package net.evtenia.vpn

import kotlin.jvm.internal.AdaptedFunctionReference

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RefreshServersRef(receiver: Any) : AdaptedFunctionReference(
    0,
    receiver,
    VpnViewModel::class.java,
    "refreshServers",
    "refreshServers()Lkotlinx/coroutines/Job;",
    8
), Function0<Unit> {
    override fun invoke() {
        (this.receiver as VpnViewModel).refreshServers()
    }
}
