package com.velvavan.guard.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ─── Color Scheme ─────────────────────────────────────────────────────────────

private val TerminalDarkColorScheme: ColorScheme = darkColorScheme(
    primary = TerminalGreen,
    onPrimary = TerminalBlack,
    primaryContainer = TerminalBorder,
    onPrimaryContainer = TerminalGreen,

    secondary = TerminalAmber,
    onSecondary = TerminalBlack,
    secondaryContainer = Color(0xFF1A1200),
    onSecondaryContainer = TerminalAmber,

    tertiary = TerminalRed,
    onTertiary = TerminalWhite,
    tertiaryContainer = TerminalRedDim,
    onTertiaryContainer = TerminalRed,

    background = TerminalBlack,
    onBackground = TerminalWhite,

    surface = TerminalDarkSurface,
    onSurface = TerminalWhite,
    surfaceVariant = TerminalBorder,
    onSurfaceVariant = TerminalTextDim,

    error = TerminalRed,
    onError = TerminalWhite,
    errorContainer = TerminalRedDim,
    onErrorContainer = TerminalRed,

    outline = TerminalBorder,
    outlineVariant = TerminalGreenDim,
)

// ─── Theme Composable ─────────────────────────────────────────────────────────

/**
 * VelvaVanTheme — Terminal/Hacker aesthetic for the guardian app.
 *
 * Design language:
 * - Dark backdrop (near black #080C0A)
 * - Terminal green (#00FF66) accent — active, secure state
 * - Amber (#FFB000) for warnings / pending states
 * - Red (#FF0033) for errors, tamper alerts, blocked states
 * - Monospace font throughout
 */
@Composable
fun VelvaVanTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = TerminalDarkColorScheme,
        typography = TerminalTypography,
        content = content
    )
}
