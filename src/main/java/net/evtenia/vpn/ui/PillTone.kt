/*
 * Declares four tones, OK, WARN, MUTED and ACCENT, carrying no data.
 */
package net.evtenia.vpn.ui

enum class PillTone { OK, WARN, MUTED, ACCENT }
