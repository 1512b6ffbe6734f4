/*
 * Fixed ARGB colors for the dark theme; composables read these shared constants instead of
 * hard-coding hex values, so one change here recolors every use.
 */
package com.solvitec.player.ui.theme

import androidx.compose.ui.graphics.Color

object AuraPalette {
    val background = Color(0xFF05030A)
    val surface = Color(0xFF120D1C)
    val raisedSurface = Color(0xFF302240)
    val primaryText = Color(0xFFFBF7FF)
    val secondaryText = Color(0xFFC2B6D2)
    val accent = Color(0xFFDEABFF)
    val aqua = Color(0xFF5DFBE7)
    val violet = Color(0xFFAC4CFF)
    val onAccent = Color(0xFF180724)
    val error = Color(0xFFFF889F)
    val divider = Color(0x38D6B2FF)
}
