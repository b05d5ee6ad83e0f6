/*
 * Adapts a MainActivity into a no-argument callback that calls shareApp. The receiver is cast to
 * MainActivity on each call.
 */
package net.evtenia.vpn

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ShareAppRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "shareApp",
    "shareApp()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (this.receiver as MainActivity).shareApp()
    }
}
