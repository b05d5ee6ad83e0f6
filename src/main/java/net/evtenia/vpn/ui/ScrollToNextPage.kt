/*
 * Wraps a one-page forward pager scroll as a plain no-argument function object.
 */
package net.evtenia.vpn.ui

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Animates the pager one page forward.
internal class ScrollToNextPage(
    private val scope: CoroutineScope,
    private val pager: PagerState,
) : () -> Unit {
    override fun invoke() {
        // Launching returns at once; the animation runs within scope.
        scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
    }
}
