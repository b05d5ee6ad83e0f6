/*
 * Opens a support page whose address is derived from FeedApi.site.
 */
package net.evtenia.vpn

import net.evtenia.vpn.data.FeedApi

internal class OpenSupportSite(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.openInBrowser(
            FeedApi.site.replaceFirst(
                "://www.",
                "://support."
            ) + "/"
        )
    }
}
