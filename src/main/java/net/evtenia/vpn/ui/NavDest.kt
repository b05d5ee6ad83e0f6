/*
 * Holds a navigation destination's display label and icon, with value equality.
 */
package net.evtenia.vpn.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class NavDest(val label: String, val icon: ImageVector)
