/*
 * Draws one selectable pill for each playback preset in the list. Tapping a pill sends that row's
 * preset to onSetPlaybackPreset.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solvitec.player.model.PlaybackPreset
import com.solvitec.player.service.PlayerUiState

// List item for each playback preset; selects the preset on click.
class SettingsAudioLabPresetItem(
  private val items: List<PlaybackPreset>,
  private val playerState: PlayerUiState,
  private val onSetPlaybackPreset: (PlaybackPreset) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val preset = items[index]
    // Selection is compared against the playerState captured at construction, so the highlight
    // changes only when this item is rebuilt with new state.
    val selected = playerState.playbackPreset == preset
    GlassSelectablePill(
        label = preset.label.lowercase(),
        selected = selected,
        onClick = { onSetPlaybackPreset(preset) },
    )
  }
}
