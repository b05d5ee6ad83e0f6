/*
 * Adapts a VpnViewModel into a String callback that passes a device id to revokeDevice. The
 * returned Job is dropped, so the caller gets no completion or failure signal.
 */
package net.evtenia.vpn

import kotlin.jvm.internal.AdaptedFunctionReference

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RevokeDeviceRef(receiver: Any) : AdaptedFunctionReference(
    1,
    receiver,
    VpnViewModel::class.java,
    "revokeDevice",
    "revokeDevice(Ljava/lang/String;)Lkotlinx/coroutines/Job;",
    8
), Function1<String, Unit> {
    override fun invoke(deviceId: String) {
        (this.receiver as VpnViewModel).revokeDevice(deviceId)
    }
}
