package net.evtenia.vpn

import kotlin.jvm.internal.Lambda

internal class PortalAuthAction(
    private val activity: MainActivity
) : Lambda<Unit>(1), Function1<Boolean, Unit> {
    override fun invoke(signup: Boolean) {
        // A fresh OpenInBrowserRef per call, bound to the current activity.
        activity.vm.portalAuth(
            signup,
            OpenInBrowserRef(activity)
        )
    }
}
