/*
 * Puts the equalizer controls inside a settings card for a lazy list item. It passes the player
 * state and the four callbacks for preset, enabled toggle, band level and bass boost unchanged to
 * EqSettingsSectionContent.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solvitec.player.service.PlayerUiState

internal class EqSettingsItem(
    private val playerState: PlayerUiState,
    private val onApplyEqPreset: (String) -> Unit,
    private val onSetEqEnabled: (Boolean) -> Unit,
    private val onSetEqBand: (Int, Int) -> Unit,
    private val onSetBassBoost: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
      SettingsSectionCard {
        EqSettingsSectionContent(
	        playerState = playerState,
	        onApplyEqPreset = onApplyEqPreset,
	        onSetEqEnabled = onSetEqEnabled,
	        onSetEqBand = onSetEqBand,
	        onSetBassBoost = onSetBassBoost,
	    )
      }
    }

}
