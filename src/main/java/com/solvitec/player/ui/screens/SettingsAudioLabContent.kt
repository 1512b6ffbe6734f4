/*
 * Builds the equalizer and bass boost controls for the audio settings screen from one
 * PlayerUiState snapshot. It holds no state of its own: every switch, chip and slider shows a
 * field of playerState and sends changes only through the callbacks. What is drawn changes only
 * when the caller passes in a new state. Preset chips and band sliders appear only when their
 * lists are non-empty.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing

/**
 * emits its rows directly with no wrapping layout, so they stack vertically only if the caller
 * places this inside a Column or similar.
 */
@Composable
internal fun EqSettingsSectionContent(
    playerState: PlayerUiState,
    onApplyEqPreset: (String) -> Unit,
    onSetEqEnabled: (Boolean) -> Unit,
    onSetEqBand: (Int, Int) -> Unit,
    onSetBassBoost: (Int) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Rounded.Equalizer, null, tint = MaterialTheme.colorScheme.secondary, modifier = Modifier.size(AuraSizes.iconSm))
        Spacer(Modifier.width(AuraSpacing.xs))

        Column(Modifier.weight(1f)) {
            Text("equalizer", style = MaterialTheme.typography.headlineMedium)
            // an empty band list shows the hint instead of the preset name; otherwise a selected
            // preset such as "Rock" shows as "rock".
            Text(
                text = if (playerState.eqBands.isEmpty()) "play a song to adjust bands" else playerState.selectedEqPreset.lowercase(),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // the switch reflects eqEnabled and only reports a toggle, so it flips only once the
        // caller updates the state.
        Switch(
            checked = playerState.eqEnabled,
            onCheckedChange = onSetEqEnabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                checkedTrackColor = MaterialTheme.colorScheme.primary
            )
        )
    }

    // the spacer sits inside this check so an empty preset list leaves no gap.
    if (playerState.eqPresets.isNotEmpty()) {
        Spacer(Modifier.height(AuraSpacing.sm))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(AuraSpacing.xs)) {
            // a chip is selected by exact, case-sensitive match against selectedEqPreset;
            // lowercasing is only for the label.
            items(playerState.eqPresets) { preset ->
                FilterChip(
                    selected = preset == playerState.selectedEqPreset,
                    onClick = { onApplyEqPreset(preset) },
                    label = { Text(preset.lowercase()) }
                )
            }
        }
    }

    if (playerState.eqBands.isNotEmpty()) {
        Spacer(Modifier.height(AuraSpacing.sm))
        // frequencies from 1000 up are divided by 1000 and tagged khz, lower ones are shown as hz,
        // so 230 reads "230 hz".
        playerState.eqBands.forEach { band ->
            val freqLabel = if (band.centerFreqHz >= 1000)
                "${band.centerFreqHz / 1000} khz"
            else
                "${band.centerFreqHz} hz"
            // each band row shows a frequency label, a slider and a signed readout, so a level of
            // 600 reads "+6 db" and -300 reads "-3 db".
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = freqLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.width(AuraSizes.minTouchTarget)
                )
                // the range comes from each band's own min and max; drags send the band's index
                // with the value cut to an Int by toInt, and the slider is disabled while the
                // equalizer is off.
                Slider(
                    value = band.levelMb.toFloat(),
                    onValueChange = { onSetEqBand(band.index, it.toInt()) },
                    valueRange = band.minMb.toFloat()..band.maxMb.toFloat(),
                    enabled = playerState.eqEnabled,
                    modifier = Modifier.weight(1f),
                    colors = SliderDefaults.colors(
                        thumbColor = MaterialTheme.colorScheme.secondary,
                        activeTrackColor = MaterialTheme.colorScheme.primary,
                        inactiveTrackColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                )
                // band levels are in millibels; shown in dB
                Text(
                    text = "%+.0f db".format(band.levelMb / 100f),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.width(AuraSizes.minTouchTarget)
                )
            }
        }
    }

    Spacer(Modifier.height(AuraSpacing.xs))

    Row(verticalAlignment = Alignment.CenterVertically) {
            Text("bass", style = MaterialTheme.typography.labelLarge, modifier = Modifier.width(AuraSizes.minTouchTarget))
            // unlike the band sliders this one keeps a fixed 0 to 1000 range and is never disabled
            // by the equalizer switch.
            Slider(
                value = playerState.bassBoostStrength.toFloat(),
                onValueChange = { onSetBassBoost(it.toInt()) },
                valueRange = 0f..1000f,
                modifier = Modifier.weight(1f),
                colors = SliderDefaults.colors(
                    thumbColor = MaterialTheme.colorScheme.secondary,
                    activeTrackColor = MaterialTheme.colorScheme.primary,
                    inactiveTrackColor = MaterialTheme.colorScheme.surfaceVariant
                )
            )
            // strength is shown as a percentage of the 1000 maximum by dividing by ten, so 750
            // reads "75%".
            Text("${(playerState.bassBoostStrength / 10)}%", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.width(AuraSizes.minTouchTarget))
    }
}
