/*
 * Fetches a plan's checkout URL from the view model and opens it in a browser. It does nothing
 * when the URL is null.
 */
package net.evtenia.vpn

internal suspend fun openCheckoutUrl(activity: MainActivity, planId: String) {
    activity.vm.checkoutUrl(planId)?.let { u -> activity.openInBrowser(u) }
}
