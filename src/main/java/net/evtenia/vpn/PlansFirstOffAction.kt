package net.evtenia.vpn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PlansFirstOffAction(
    private val plansFirstState: MutableState<Boolean>,
    private val activity: MainActivity,
    private val tabState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Order matters: plansFirst is cleared before goToTab, so tab 3 is reached with the flag
        // already false.
        setPlansFirst(
            plansFirstState = plansFirstState,
            value = false
        )
        goToTab(
            activity = activity,
            tabState = tabState,
            target = 3
        )
    }
}
