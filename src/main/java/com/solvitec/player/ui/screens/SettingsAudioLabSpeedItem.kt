/*
 * Renders a settings card with a titled heading row above a horizontally scrolling row of pills,
 * one for each PlaybackPreset constant. The pill whose preset equals playerState.playbackPreset is
 * shown selected. Tapping any pill hands that preset to onSetPlaybackPreset, so this card only
 * reads state and never changes it itself.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.solvitec.player.model.PlaybackPreset
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing

/**
 * Holds the player state and the preset callback given at construction, and is called like a
 * composable function from inside a lazy list item.
 */
internal class SettingsAudioLabSpeedItem(
    private val playerState: PlayerUiState,
    private val onSetPlaybackPreset: (PlaybackPreset) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        SettingsSectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has a null contentDescription, so accessibility services skip it and
                // the heading text alone names the section.
                Icon(
                    Icons.Rounded.Speed,
                    contentDescription = null,
                    modifier = Modifier.size(AuraSizes.iconSm),
                    tint = MaterialTheme.colorScheme.secondary,
                )
                Spacer(Modifier.width(AuraSpacing.xs))
                Text("speed & vibes", style = MaterialTheme.typography.headlineMedium)
            }
            Spacer(Modifier.height(AuraSpacing.sm))
            // One pill per playback preset
            LazyRow(horizontalArrangement = Arrangement.spacedBy(AuraSpacing.xs)) {
                // PlaybackPreset.entries keeps enum declaration order, so the pills follow that
                // order. Each label is the preset's label passed through Kotlin's lowercase(),
                // which does not depend on the device locale.
                items(PlaybackPreset.entries) { preset ->
                    GlassSelectablePill(
                        preset.label.lowercase(),
                        playerState.playbackPreset == preset,
                        { onSetPlaybackPreset(preset) },
                    )
                }
            }
        }
    }

}
