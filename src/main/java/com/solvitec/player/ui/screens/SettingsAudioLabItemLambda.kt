/*
 * Captures the audio-lab screen's state, its callbacks and two change masks. When invoked with a
 * Composer and an int, it hands all of them to settingsAudioLabItem. The two captured masks go
 * before the composer, and the int supplied at this call goes last.
 */
package com.solvitec.player.ui.screens

import androidx.compose.runtime.Composer
import com.solvitec.player.data.ytdlp.EngineStatus
import com.solvitec.player.model.CustomEqPreset
import com.solvitec.player.model.EqPreset
import com.solvitec.player.model.PlaybackPreset
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.BrowseUiState

// Invoked with a Composer to compose the audio-lab screen again from the captured arguments.
class SettingsAudioLabItemLambda(
  val playerState: PlayerUiState,
  val browseState: BrowseUiState,
  val engineStatus: EngineStatus,
  val onBack: () -> Unit,
  val onSetPlaybackPreset: (PlaybackPreset) -> Unit,
  val onSetEqEnabled: (Boolean) -> Unit,
  val onSetEqPreamp: (Float) -> Unit,
  val onApplyEqPreset: (EqPreset) -> Unit,
  val onApplyCustomEqPreset: (CustomEqPreset) -> Unit,
  val onSetCustomPresetName: (String) -> Unit,
  val onSetEqBandGain: (Int, Float) -> Unit,
  val onSaveCustomEqPreset: (String) -> Unit,
  val onRenameCustomEqPreset: (String) -> Unit,
  val onDeleteCustomEqPreset: (String) -> Unit,
  val onResetCurrentEqToFlat: () -> Unit,
  val onUpdateYtDlp: () -> Unit,
  val onRunEngineSelfTest: () -> Unit,
  val `$changed`: Int,
  val `$changed1`: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // The order here differs from the content lambda: onSetEqBandGain follows
    // onSetCustomPresetName. Same-typed callbacks must keep this exact sequence, or they end up
    // bound to the wrong parameters.
    settingsAudioLabItem(
      playerState,
      browseState,
      engineStatus,
      onBack,
      onSetPlaybackPreset,
      onSetEqEnabled,
      onSetEqPreamp,
      onApplyEqPreset,
      onApplyCustomEqPreset,
      onSetCustomPresetName,
      onSetEqBandGain,
      onSaveCustomEqPreset,
      onRenameCustomEqPreset,
      onDeleteCustomEqPreset,
      onResetCurrentEqToFlat,
      onUpdateYtDlp,
      onRunEngineSelfTest,
      `$changed`,
      `$changed1`,
      composer,
      changed
    )
  }
}
