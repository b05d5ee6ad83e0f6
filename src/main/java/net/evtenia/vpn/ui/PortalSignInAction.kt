package net.evtenia.vpn.ui

// Reports the portal choice as `false`.
internal class PortalSignInAction(
    private val onPortal: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Pairs with PortalSignUpAction, which passes true to the same kind of callback.
        onPortal(false)
    }
}
