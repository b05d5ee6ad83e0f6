package net.evtenia.vpn.ui

// Reports the portal choice as `false`.
internal class PortalOffAction(
    private val onPortal: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Pairs with PortalOnAction, which passes true to the same kind of callback.
        onPortal(false)
    }
}
