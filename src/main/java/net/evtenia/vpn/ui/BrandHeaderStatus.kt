/*
 * Renders a header status pill whose label and tone follow the two flags.
 */
package net.evtenia.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class BrandHeaderStatus(private val on: Boolean, private val busy: Boolean) {
    @Composable fun RowScope.invoke() {
        // On takes precedence over busy; when both are false the pill shows Off in a muted tone.
        StatusPill(
            if (on) "On" else if (busy) "Connecting" else "Off",
            if (on) PillTone.OK else if (busy) PillTone.WARN else PillTone.MUTED,
        )
    }
}
