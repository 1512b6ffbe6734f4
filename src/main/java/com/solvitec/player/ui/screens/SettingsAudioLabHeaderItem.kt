/*
 * Draws the first row of the audio-lab list, a glass back button followed by the screen title. It
 * reruns its body only when its change flags or the composer require it. The only outside input is
 * the onBack callback, which the button calls on tap.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import com.solvitec.player.ui.theme.madGlass

// Header row of the audio-lab list: back button and title.
internal class SettingsAudioLabHeaderItem(private val onBack: () -> Unit) : Function3<LazyItemScope, androidx.compose.runtime.Composer?, Int, Unit> {
  override fun invoke(`$this$item`: LazyItemScope, `$composer`: androidx.compose.runtime.Composer?, `$changed`: Int) = run {
    // The body runs unless the masked flags equal 0x10 and the composer is skipping. For example,
    // 0x10 masks to 0x10, so a skipping composer reuses the previous output. 0x11 masks to 0x11
    // and always recomposes.
    if (`$changed` and 0x11 != 0x10 || !`$composer`!!.skipping) {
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
              imageVector = AuraIcons.ArrowBack,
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
    } else `$composer`!!.skipToGroupEnd()
  }
}
