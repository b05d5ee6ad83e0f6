/*
 * Each run sets the shared segment state to index 1.
 */
package net.evtenia.vpn.ui

import androidx.compose.runtime.MutableIntState

internal class SelectPlansSegment(private val seg: MutableIntState) : () -> Unit {
    override fun invoke() {
        seg.intValue = 1
    }
}
