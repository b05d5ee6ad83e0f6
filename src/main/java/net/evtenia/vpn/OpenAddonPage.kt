package net.evtenia.vpn

import kotlin.jvm.internal.Lambda
import net.evtenia.vpn.data.FeedApi

internal class OpenAddonPage(
    private val activity: MainActivity
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        activity.openInBrowser(
            FeedApi.EXTENSION_URL
        )
    }
}
