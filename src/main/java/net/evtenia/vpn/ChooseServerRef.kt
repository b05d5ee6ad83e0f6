/*
 * Adapts a VpnViewModel into a String callback that passes a server id to chooseServer. The Job
 * that chooseServer returns is dropped, so callers cannot await or cancel it.
 */
package net.evtenia.vpn

import kotlin.jvm.internal.AdaptedFunctionReference

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ChooseServerRef(receiver: Any) : AdaptedFunctionReference(
    1,
    receiver,
    VpnViewModel::class.java,
    "chooseServer",
    "chooseServer(Ljava/lang/String;)Lkotlinx/coroutines/Job;",
    8
), Function1<String, Unit> {
    override fun invoke(serverId: String) {
        (this.receiver as VpnViewModel).chooseServer(serverId)
    }
}
