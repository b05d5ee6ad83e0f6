/*
 * Turns a plan id into a coroutine, launched in the given scope, that fetches the checkout URL and
 * opens it through the activity.
 */
package net.evtenia.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CheckoutLauncher(
    private val scope: CoroutineScope,
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(planId: String) {
        // invoke returns at once while the lookup suspends inside scope, so cancelling that scope
        // drops a pending checkout.
        scope.launch {
            openCheckoutUrl(
                activity = activity,
                planId = planId
            )
        }
    }
}
