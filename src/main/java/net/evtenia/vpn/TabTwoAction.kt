package net.evtenia.vpn

import androidx.compose.runtime.MutableIntState
import kotlin.jvm.internal.Lambda

/**
 * Selects tab 2 via invokeGo instead of writing tabState directly.
 */
internal class TabTwoAction(
    private val activity: MainActivity,
    private val tabState: MutableIntState
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        invokeGo(
            activity = activity,
            tabState = tabState,
            target = 2
        )
    }
}
