/*
 * Forwards the signup flag to the view model's portalAuth, together with an OpenInBrowserRef bound
 * to the activity so the view model can open URLs.
 */
package net.evtenia.vpn

internal class PortalAuthAction(
    private val activity: MainActivity
) : (Boolean) -> Unit {
    override fun invoke(signup: Boolean) {
        activity.vm.portalAuth(
            signup,
            OpenInBrowserRef(activity)
        )
    }
}
