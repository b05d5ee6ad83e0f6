/*
 * Factory that returns a fresh long state starting at zero on each call.
 */
package net.evtenia.vpn.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf

internal object HomeSinceState : () -> MutableLongState { override fun invoke() = mutableLongStateOf(0L) }
