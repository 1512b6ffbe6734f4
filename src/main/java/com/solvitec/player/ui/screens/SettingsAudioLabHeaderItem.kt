/*
 * Draws the first row of the audio-lab list, a glass back button followed by the screen title. The
 * only outside input is the onBack callback, which the button calls on tap.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass

// Header row of the audio-lab list: back button and title.
internal class SettingsAudioLabHeaderItem(private val onBack: () -> Unit) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = AuraSpacing.md),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
      // The button is sized to the theme's minimum touch target and gets pill-shaped glass
      // styling.
      IconButton(
          onClick = onBack,
          modifier = Modifier.size(AuraSizes.minTouchTarget).madGlass(AuraRadii.pill),
      ) {
        // The description is what accessibility services read for this icon-only button.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "back to settings",
            tint = MaterialTheme.colorScheme.onBackground,
        )
      }
      Spacer(
          modifier = Modifier.width(AuraSpacing.sm),
      )
      // Uses the same onBackground color as the icon, so both stay readable on the screen
      // background.
      Text(
          text = "settings & sound",
          color = MaterialTheme.colorScheme.onBackground,
          style = MaterialTheme.typography.headlineLarge,
      )
    }
  }
}
