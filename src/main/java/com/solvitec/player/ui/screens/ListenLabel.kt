/*
 * The featured card's listen button label: a play icon followed by "listen".
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing

@Composable
internal fun RowScope.ListenLabel() {
    Icon(Icons.Rounded.PlayArrow, contentDescription = null, modifier = Modifier.size(AuraSizes.iconSm))
    Spacer(Modifier.width(AuraSpacing.xxs))
    Text(text = "listen", style = MaterialTheme.typography.labelLarge)
}
