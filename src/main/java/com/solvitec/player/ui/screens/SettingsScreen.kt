/*
 * The settings overlay ("settings & sound"): playback presets, equalizer and bass boost, sleep
 * timer, audio quality, SponsorBlock, auto radio and the yt-dlp engine, as one LazyColumn of
 * settings cards. It reads the states it is given and reports every change through its callbacks.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.solvitec.player.data.ytdlp.EngineStatus
import com.solvitec.player.model.AudioQualityPreset
import com.solvitec.player.model.PlaybackPreset
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.BrowseUiState
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass
import com.solvitec.player.ui.theme.neonFill

/**
 * Stateless: every shown value comes from playerState, browseState or engineStatus, and every
 * change only goes out through a callback. A switch or pill therefore moves only once the caller
 * passes back updated state. The sponsor-segments-in-downloads switch reads browseState, while the
 * other two switches read playerState.
 */
@Composable
fun SettingsScreen(
    playerState: PlayerUiState,
    browseState: BrowseUiState,
    engineStatus: EngineStatus,
    onBack: () -> Unit,
    onSetPlaybackPreset: (PlaybackPreset) -> Unit,
    onApplyEqPreset: (String) -> Unit,
    onSetEqEnabled: (Boolean) -> Unit,
    onSetEqBand: (Int, Int) -> Unit,
    onSetBassBoost: (Int) -> Unit,
    onSetSleepMinutes: (Int) -> Unit,
    onSetSleepTrackEnd: () -> Unit,
    onSetQualityPreset: (AudioQualityPreset) -> Unit,
    onSetSponsorBlockEnabled: (Boolean) -> Unit,
    onSetAutoRadioEnabled: (Boolean) -> Unit,
    onSetSponsorBlockRemoveOnDownload: (Boolean) -> Unit,
    onUpdateYtDlp: () -> Unit,
    onClearYtDlpCache: () -> Unit,
    contentPadding: PaddingValues,
) {
    // Only the top and bottom of contentPadding are used, each with fixed extra spacing (md above,
    // lg below). Its start and end insets are dropped, so horizontal space comes only from each
    // card's own padding.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(
            top = contentPadding.calculateTopPadding() + AuraSpacing.md,
            bottom = contentPadding.calculateBottomPadding() + AuraSpacing.lg,
        ),
    ) {
        // The header, speed, equalizer and sleep sections are built by separate functions from
        // their states and callbacks and rendered in this item's scope. The order of the items is
        // the order on screen.
        item { SettingsAudioLabHeaderItem(onBack)(this) }
        item { SettingsAudioLabSpeedItem(playerState, onSetPlaybackPreset)(this) }
        item { EqSettingsItem(playerState, onApplyEqPreset, onSetEqEnabled, onSetEqBand, onSetBassBoost)(this) }
        item { with(SleepTimerSectionItem(onSetSleepMinutes, playerState, onSetSleepTrackEnd)) { invoke() } }
        item {
            SettingsSectionCard {
                Text("audio quality", style = MaterialTheme.typography.headlineMedium)
                // The selected preset's subtitle, lowercased to match the other labels.
                Text(playerState.qualityPreset.subtitle.lowercase(), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(AuraSpacing.sm))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(AuraSpacing.xs)) {
                    // One pill per AudioQualityPreset entry, in declaration order. Exactly one
                    // pill is highlighted, the one equal to playerState.qualityPreset. A tap only
                    // calls onSetQualityPreset, and the highlight moves when the new state
                    // arrives.
                    items(AudioQualityPreset.entries) { preset ->
                        GlassSelectablePill(preset.label.lowercase(), playerState.qualityPreset == preset, { onSetQualityPreset(preset) })
                    }
                }
            }
        }
        item {
            SettingsSectionCard {
                // Each switch shows its state's current value and reports the flipped value
                // through its callback.
                SettingsSwitchRow("skip sponsor segments", playerState.sponsorBlockEnabled, onSetSponsorBlockEnabled)
                SettingsSwitchRow("auto radio when the queue ends", playerState.autoRadioEnabled, onSetAutoRadioEnabled)
                SettingsSwitchRow("remove sponsor segments from downloads", browseState.sponsorBlockRemoveOnDownload, onSetSponsorBlockRemoveOnDownload)
            }
        }
        item {
            SettingsSectionCard {
                Text("engine", style = MaterialTheme.typography.headlineMedium)
                // An empty version is shown as "…", and the status word follows initialized. For
                // example, an empty version with an uninitialized engine reads "yt-dlp … · not
                // ready".
                Text(
                    text = "yt-dlp ${engineStatus.version.ifEmpty { "…" }} · " + if (engineStatus.initialized) "ready" else "not ready",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(engineStatus.userMessage, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row {
                    // Update is disabled while engineStatus.updating is true, so no second update
                    // can be started from here while one runs.
                    TextButton(onClick = onUpdateYtDlp, enabled = !engineStatus.updating) { Text("update") }
                    TextButton(onClick = onClearYtDlpCache) { Text("clear cache") }
                }
            }
        }
    }
}

/** One glass card of the settings list; its content stacks in a column. */
@Composable
internal fun SettingsSectionCard(content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters. The outer padding leaves a gap around the card, madGlass draws the
    // glass inside that gap, and the inner padding keeps the content off the glass edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AuraSpacing.md, vertical = AuraSpacing.xs)
            .madGlass()
            .padding(AuraSpacing.md),
        content = content,
    )
}

/** A glass pill that shows [label] and takes the neon fill while [selected]. */
@Composable
internal fun GlassSelectablePill(label: String, selected: Boolean, onClick: () -> Unit) {
    // The neon fill is added only when selected, and the text switches to onPrimary so it stays
    // readable on the fill. selectable exposes the selected state to semantics, so tests can
    // assert which pill is chosen. The inner padding comes after the click modifier, so the padded
    // area is also clickable.
    Text(
        text = label,
        color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier
            .madGlass(AuraRadii.pill)
            .then(if (selected) Modifier.neonFill() else Modifier)
            .selectable(selected, onClick = onClick)
            .padding(horizontal = AuraSpacing.sm, vertical = AuraSpacing.xs),
    )
}

/**
 * The whole row is toggleable and gets a tap anywhere as onCheckedChange(!checked). The Switch has
 * a null onCheckedChange, so it only shows the state and does not take a second click of its own.
 */
@Composable
private fun SettingsSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onCheckedChange), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the leftover width, which pushes the switch to the end of
        // the row.
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
