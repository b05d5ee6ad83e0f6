/*
 * Provides a shared no-op callback for places that require an action.
 */
package net.evtenia.vpn.ui

internal object HomeEmptyCallback3 : () -> Unit { override fun invoke() = Unit }
