package net.evtenia.vpn

import androidx.compose.runtime.MutableIntState

/**
 * Selects tab 2 via goToTab instead of writing tabState directly.
 */
internal class OpenDiscoverTab(
    private val activity: MainActivity,
    private val tabState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        goToTab(
            activity = activity,
            tabState = tabState,
            target = 2
        )
    }
}
