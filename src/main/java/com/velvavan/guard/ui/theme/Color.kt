package com.velvavan.guard.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Terminal Green Palette ───────────────────────────────────────────────────

// Backgrounds
val TerminalBlack = Color(0xFF080C0A)         // Deep black backdrop
val TerminalDarkSurface = Color(0xFF0F1512)   // Card/surface background
val TerminalBorder = Color(0xFF1A2E20)        // Subtle borders and dividers

// Accent colors
val TerminalGreen = Color(0xFF00FF66)         // Primary accent — terminal green
val TerminalGreenDim = Color(0xFF008F39)      // Dimmer green for labels
val TerminalAmber = Color(0xFFFFB000)         // Warning / pending state
val TerminalRed = Color(0xFFFF0033)           // Error / tamper / blocked
val TerminalRedDim = Color(0xFF990020)        // Dim error state

// Neutrals
val TerminalTextDim = Color(0xFF688574)       // Secondary text
val TerminalWhite = Color(0xFFE8F0EA)         // Primary text
val TerminalBlue = Color(0xFF00BFFF)          // Info / link
