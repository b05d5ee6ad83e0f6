package net.evtenia.vpn

import androidx.compose.runtime.MutableIntState

/**
 * Selects tab 1 via goToTab instead of writing tabState directly.
 */
internal class OpenServersTab(
    private val activity: MainActivity,
    private val tabState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        goToTab(
            activity = activity,
            tabState = tabState,
            target = 1
        )
    }
}
