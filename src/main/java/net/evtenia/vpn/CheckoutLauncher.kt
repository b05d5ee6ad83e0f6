package net.evtenia.vpn

import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CheckoutLauncher(
    private val scope: CoroutineScope,
    private val activity: MainActivity
) : Lambda<Unit>(1), Function1<String, Unit> {
    /**
     * Each call launches its own coroutine; cancelling scope abandons any checkout lookup still
     * pending.
     */
    override fun invoke(planId: String) {
        scope.launch {
            openCheckoutUrl(
                activity = activity,
                planId = planId
            )
        }
    }
}
