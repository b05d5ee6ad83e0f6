/*
 * Opens the fixed FeedApi.EXTENSION_URL in a browser whenever it is invoked.
 */
package net.evtenia.vpn

import net.evtenia.vpn.data.FeedApi

internal class OpenAddonLink(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.openInBrowser(FeedApi.EXTENSION_URL)
    }
}
