/*
 * Fixed ARGB colors for the dark theme; composables read these shared constants instead of
 * hard-coding hex values, so one change here recolors every use.
 */
package com.solvitec.player.ui.theme

import androidx.compose.ui.graphics.Color

object AuraPalette {
    val Background = Color(0xFF05030A)
    val Surface = Color(0xFF120D1C)
    val RaisedSurface = Color(0xFF302240)
    val PrimaryText = Color(0xFFFBF7FF)
    val SecondaryText = Color(0xFFC2B6D2)
    val Accent = Color(0xFFDEABFF)
    val Aqua = Color(0xFF5DFBE7)
    val Violet = Color(0xFFAC4CFF)
    val OnAccent = Color(0xFF180724)
    val Error = Color(0xFFFF889F)
    val Divider = Color(0x38D6B2FF)
}
