package net.evtenia.vpn.ui

// Reports the portal choice as `true`.
internal class PortalSignUpAction(
    private val onPortal: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Pairs with PortalSignInAction, which passes false to the same kind of callback.
        onPortal(true)
    }
}
