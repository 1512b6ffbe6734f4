/*
 * Draws a row's content: a small play icon, a narrow gap and the label "play". It is used as a
 * RowScope composable: the label of the "play" button in DownloadsStudioActionsItem
 * (ComposableSingletonsDownloadsStudioScreenKt holds it as downloadsPlayLabel). The row receiver is
 * never read.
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
internal fun RowScope.DownloadsPlayLabel() {
      // A null content description marks the icon as decorative, so the "play" text next to it
      // carries the meaning.
      Icon(
        imageVector = Icons.Rounded.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(AuraSizes.iconSm),
      )
      // The theme's xxs spacing sets the fixed horizontal gap between the icon and the label.
      Spacer(
        modifier = Modifier.width(
          width = AuraSpacing.xxs,
        ),
      )
      // Colour and sizes are left unspecified, so the labelLarge style and the surrounding content
      // colour decide them.
      Text(
        text = "play",
        style = MaterialTheme.typography.labelLarge,
      )
}
