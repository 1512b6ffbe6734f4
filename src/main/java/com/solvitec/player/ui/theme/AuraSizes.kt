package com.solvitec.player.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Fixed dimensions for touch targets, artwork, icons and hairline strokes, kept together so rows,
 * cards and players stay consistent; minTouchTarget matches the common 48 dp accessibility
 * minimum.
 */
object AuraSizes {
    val minTouchTarget = 48.dp
    val songRowArtwork = 52.dp
    val quickPickArtwork = 52.dp
    val posterCardWidth = 144.dp
    val posterCardArtwork = 144.dp
    val miniPlayerArtwork = 42.dp
    val featuredArtwork = 104.dp
    val genreTileArtwork = 44.dp
    val iconSm = 18.dp
    val iconMd = 22.dp
    val iconLg = 30.dp
    val playOrb = 62.dp
    val progressThin = 2.dp
    val dividerThickness = 0.75.dp
    val glassBorderWidth = 0.85.dp
}
