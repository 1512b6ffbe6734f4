/*
 * Picks the queue icon's tint from the shared pane state. Reading activePane.value during
 * composition makes the icon recompose and retint whenever another composable switches panes.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.solvitec.player.ui.theme.AuraSizes

// Queue icon, highlighted while the queue pane is active.
@Composable
internal fun FullScreenQueueIcon(
    activePane: MutableState<PlayerPane>,
) {
    // Only PlayerPane.QUEUE gets the primary colour; every other pane value falls back to
    // onSurfaceVariant.
    val tint = if (activePane.value == PlayerPane.QUEUE) MaterialTheme.colorScheme.primary
    else MaterialTheme.colorScheme.onSurfaceVariant
    Icon(Icons.AutoMirrored.Rounded.QueueMusic, contentDescription = "queue", modifier = Modifier.size(AuraSizes.iconSm), tint = tint)
}
