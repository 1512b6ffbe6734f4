package com.solvitec.player.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Padding and gap steps rising from 4 to 32 dp.
 */
object AuraSpacing {
    val xxs = 4.dp
    val xs = 8.dp
    val sm = 12.dp
    val md = 16.dp
    val lg = 24.dp
    val xl = 32.dp
}
