/*
 * Draws a small tune icon tinted with onBackground and described as "settings and sound": the
 * home header's settings button content.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solvitec.player.ui.theme.AuraSizes

@Composable
internal fun SettingsAndSoundIcon() {
    // The size comes from AuraSizes.iconSm, the same token the downloads screen uses for its
    // small icons.
    Icon(
        imageVector = Icons.Rounded.Tune,
        contentDescription = "settings and sound",
        modifier = Modifier.size(AuraSizes.iconSm),
        tint = MaterialTheme.colorScheme.onBackground,
    )
}
