/*
 * Draws a small close icon tinted with the secondary colour and labelled "cancel download". It is a
 * composable without a receiver, registered as cancelDownloadIcon: the icon of ActiveDownloadRow's
 * cancel button.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solvitec.player.ui.theme.AuraSizes

@Composable
internal fun cancelIcon() {
      // Has its own content description because nothing else in this lambda labels the icon.
      Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = "cancel download",
        modifier = Modifier.size(AuraSizes.iconSm),
        tint = MaterialTheme.colorScheme.secondary,
      )
}
