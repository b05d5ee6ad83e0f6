/*
 * Adapts a VpnViewModel into a no-argument callback that starts releaseDevice and discards the
 * returned Job. The receiver must be a VpnViewModel, or the cast fails.
 */
package net.evtenia.vpn

import kotlin.jvm.internal.AdaptedFunctionReference

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ReleaseDeviceRef(receiver: Any) : AdaptedFunctionReference(
    0,
    receiver,
    VpnViewModel::class.java,
    "releaseDevice",
    "releaseDevice()Lkotlinx/coroutines/Job;",
    8
), Function0<Unit> {
    override fun invoke() {
        (this.receiver as VpnViewModel).releaseDevice()
    }
}
