/*
 * Draws the first row of the audio-lab list, a glass back button followed by the screen title. The
 * only outside input is the onBack callback, which the button calls on tap.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import com.solvitec.player.ui.theme.madGlass

// Header row of the audio-lab list: back button and title.
internal class SettingsAudioLabHeaderItem(private val onBack: () -> Unit) {
  @androidx.compose.runtime.Composable
  operator fun invoke(scope: LazyItemScope) {
    run {
      androidx.compose.foundation.layout.Row(
          modifier =
              androidx.compose.ui.Modifier.fillMaxWidth()
                  .padding(horizontal = com.solvitec.player.ui.theme.AuraSpacing.md),
          horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
          verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
      ) {
        // The button is sized to the theme's minimum touch target and gets pill-shaped glass
        // styling.
        androidx.compose.material3.IconButton(
            onClick = onBack,
            modifier =
                androidx.compose.ui.Modifier.size(com.solvitec.player.ui.theme.AuraSizes.minTouchTarget)
                    .madGlass(com.solvitec.player.ui.theme.AuraRadii.pill),
        ) {
          // The description is what accessibility services read for this icon-only button.
          androidx.compose.material3.Icon(
              imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
              contentDescription = "back to settings",
              tint = androidx.compose.material3.MaterialTheme.colorScheme.onBackground,
          )
        }
        androidx.compose.foundation.layout.Spacer(
            modifier = androidx.compose.ui.Modifier.width(com.solvitec.player.ui.theme.AuraSpacing.sm),
        )
        // Uses the same onBackground color as the icon, so both stay readable on the screen
        // background.
        androidx.compose.material3.Text(
            text = "settings & sound",
            color = androidx.compose.material3.MaterialTheme.colorScheme.onBackground,
            style = androidx.compose.material3.MaterialTheme.typography.headlineLarge,
        )
      }
    }
  }
}
