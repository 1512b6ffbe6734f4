/*
 * Holds every state value and callback the audio-lab settings list needs. When invoked with a
 * LazyListScope, it passes all of them, plus that scope, to settingsAudioLabContent, which builds
 * the list's items. It keeps no state of its own, so repeated invocations forward the same
 * captured values.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.solvitec.player.data.ytdlp.EngineStatus
import com.solvitec.player.model.CustomEqPreset
import com.solvitec.player.model.EqPreset
import com.solvitec.player.model.PlaybackPreset
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.BrowseUiState

// Kotlin `content` slot of LazyColumn for the audio-lab screen.
class SettingsAudioLabContentLambda(
  val onBack: () -> Unit,
  val playerState: PlayerUiState,
  val onSetPlaybackPreset: (PlaybackPreset) -> Unit,
  val onSetEqEnabled: (Boolean) -> Unit,
  val onSetEqPreamp: (Float) -> Unit,
  val onSetEqBandGain: (Int, Float) -> Unit,
  val onApplyEqPreset: (EqPreset) -> Unit,
  val onApplyCustomEqPreset: (CustomEqPreset) -> Unit,
  val browseState: BrowseUiState,
  val onSetCustomPresetName: (String) -> Unit,
  val onSaveCustomEqPreset: (String) -> Unit,
  val onRenameCustomEqPreset: (String) -> Unit,
  val onDeleteCustomEqPreset: (String) -> Unit,
  val onResetCurrentEqToFlat: () -> Unit,
  val engineStatus: EngineStatus,
  val onUpdateYtDlp: () -> Unit,
  val onRunEngineSelfTest: () -> Unit,
) : Function1<LazyListScope, Unit> {
  override fun invoke(scope: LazyListScope) {
    // Arguments are positional and several callbacks share a type, such as the three (String) ->
    // Unit ones. Reordering them would still compile but would wire a button to the wrong action.
    settingsAudioLabContent(
      onBack,
      playerState,
      onSetPlaybackPreset,
      onSetEqEnabled,
      onSetEqPreamp,
      onSetEqBandGain,
      onApplyEqPreset,
      onApplyCustomEqPreset,
      browseState,
      onSetCustomPresetName,
      onSaveCustomEqPreset,
      onRenameCustomEqPreset,
      onDeleteCustomEqPreset,
      onResetCurrentEqToFlat,
      engineStatus,
      onUpdateYtDlp,
      onRunEngineSelfTest,
      scope
    )
  }
}
