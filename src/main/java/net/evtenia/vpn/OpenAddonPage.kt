/*
 * A no-argument action that opens FeedApi.EXTENSION_URL through the activity's browser helper. Its
 * target is the same as OpenAddonLink's.
 */
package net.evtenia.vpn

import net.evtenia.vpn.data.FeedApi

internal class OpenAddonPage(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.openInBrowser(
            FeedApi.EXTENSION_URL
        )
    }
}
