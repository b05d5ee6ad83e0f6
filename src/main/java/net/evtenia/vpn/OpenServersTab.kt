package net.evtenia.vpn

import androidx.compose.runtime.MutableIntState
import kotlin.jvm.internal.Lambda

/**
 * Selects tab 1 via goToTab instead of writing tabState directly.
 */
internal class OpenServersTab(
    private val activity: MainActivity,
    private val tabState: MutableIntState
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        goToTab(
            activity = activity,
            tabState = tabState,
            target = 1
        )
    }
}
