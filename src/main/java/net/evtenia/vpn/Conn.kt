/*
 * Three connection states; UiState starts in OFF by default.
 */
package net.evtenia.vpn

enum class Conn { OFF, CONNECTING, ON }
