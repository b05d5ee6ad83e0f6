package net.evtenia.vpn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PlansFirstOnAction(
    private val plansFirstState: MutableState<Boolean>,
    private val activity: MainActivity,
    private val tabState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Order matters: plansFirst is set before goToTab, so tab 3 is reached with the flag
        // already true.
        setPlansFirst(
            plansFirstState = plansFirstState,
            value = true
        )
        goToTab(
            activity = activity,
            tabState = tabState,
            target = 3
        )
    }
}
