package net.evtenia.vpn

import kotlin.jvm.internal.Lambda

internal class OpenAddonPage(
    private val activity: MainActivity
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Same URL as OpenAddonLink; keep the two in step.
        activity.openInBrowser(
            "https://addons.mozilla.org/firefox/addon/alphavpn/"
        )
    }
}
