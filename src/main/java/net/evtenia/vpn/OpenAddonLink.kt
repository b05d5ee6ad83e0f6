package net.evtenia.vpn

import kotlin.jvm.internal.Lambda

internal class OpenAddonLink(private val activity: MainActivity) : Lambda<Unit>(0),
    Function0<Unit> {
    override fun invoke() {
        // Same fixed add-on URL as OpenAddonPage; update both together.
        activity.openInBrowser("https://addons.mozilla.org/firefox/addon/alphavpn/")
    }
}
