/*
 * Draws one selectable pill for each playback preset in the list. Tapping a pill sends that row's
 * preset to onSetPlaybackPreset.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.solvitec.player.model.PlaybackPreset
import com.solvitec.player.service.PlayerUiState

// List item for each playback preset; selects the preset on click.
class SettingsAudioLabPresetItem(
  private val items: List<PlaybackPreset>,
  private val playerState: PlayerUiState,
  private val onSetPlaybackPreset: (PlaybackPreset) -> Unit,
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
  override fun invoke(
    `$this$items`: LazyItemScope,
    index: Int,
    `$composer`: Composer?,
    `$changed`: Int,
  ) = run {
    var `$changed` = `$changed`
    // Unset scope bits are filled by asking the composer: 0x4 if the scope changed, 0x2 if not.
    if (`$changed` and 0x6 == 0) `$changed` = `$changed` or if (`$composer`!!.changed(`$this$items`)) 0x4 else 0x2
    // The index bits are filled the same way: 0x20 if the index changed, 0x10 if not.
    if (`$changed` and 0x30 == 0) `$changed` = `$changed` or if (`$composer`!!.changed(index)) 0x20 else 0x10
    // The row is skipped only when the masked flags are exactly 0x92 and the composer is skipping.
    // For example, 0x2 | 0x10 | 0x80 gives 0x92.
    if (`$changed` and 0x93 != 0x92 || !`$composer`!!.skipping) {
      val preset = items[index]
      // Selection is compared against the playerState captured at construction, so the highlight
      // changes only when this item is rebuilt with new state.
      val selected = playerState.playbackPreset == preset
      GlassSelectablePill(
          text = preset.label.lowercase(),
          selected = selected,
          onClick = { onSetPlaybackPreset(preset) },
      )
    } else `$composer`!!.skipToGroupEnd()
  }
}
