/*
 * Draws one equalizer preset pill for list position index. The pill is selected when its preset
 * equals playerState.selectedEqPreset, and tapping it sends that preset string to onApplyEqPreset.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solvitec.player.service.PlayerUiState

import java.util.Locale

class EqPresetItem(
    private val items: List<String>,
    private val playerState: PlayerUiState,
    private val onApplyEqPreset: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val preset = items[index]
        // Lowercasing affects only the shown label; the selection check and the callback both use
        // the original string.
        val label = preset.lowercase(Locale.ROOT)
        GlassSelectablePill(label, playerState.selectedEqPreset == preset, { onApplyEqPreset(preset) })
    }

}
