package net.evtenia.vpn.ui

import androidx.compose.runtime.MutableIntState

// Stores the chosen segment index in the account screen's segment state.
internal class SegmentChangeListener(private val seg: MutableIntState) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // Any index is stored as given; no range check is made here.
        seg.intValue = it
    }
}
