/*
 * Shared corner shapes by role; artwork corners grow from 16 to 30 dp with artwork size, and pill
 * uses a full circle for capsule-shaped ends.
 */
package com.solvitec.player.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object AuraRadii {
    val artwork = RoundedCornerShape(16.dp)
    val artworkLarge = RoundedCornerShape(24.dp)
    val artworkHero = RoundedCornerShape(30.dp)
    val card = RoundedCornerShape(22.dp)
    val navDock = RoundedCornerShape(28.dp)
    val pill = CircleShape
}
