/*
 * Adapts a MainActivity into a String callback that passes each URL to openInBrowser.
 * PortalAuthAction builds one so the view model has a way to open pages.
 */
package net.evtenia.vpn

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class OpenInBrowserRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "openInBrowser",
    "openInBrowser(Ljava/lang/String;)V",
    0
), Function1<String, Unit> {
    override fun invoke(url: String) {
        (this.receiver as MainActivity).openInBrowser(url)
    }
}
