package net.evtenia.vpn.ui

import androidx.compose.ui.graphics.Color

// One onboarding slide: its texts and its glow colour.
internal data class Slide(val eyebrow: String, val title: String, val body: String, val glow: Color)
