/*
 * Renders the sleep timer settings card inside a lazy list item. It shows a header with an icon, a
 * title and a status line read from PlayerUiState, then a horizontal row of preset duration pills
 * and a track-end option. The class holds the state and callbacks it is given and exposes them
 * through an invoke operator extension on LazyItemScope, so it can only be called from a lazy list
 * item scope. Taps reach the player only through the two callbacks, and the card keeps no state of
 * its own.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.solvitec.player.model.Track
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing

internal class SleepTimerSectionItem(
    private val onSetSleepMinutes: (Int) -> Unit,
    private val playerState: PlayerUiState,
    private val onSetSleepTrackEnd: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            SettingsSectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Rounded.Bedtime,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.secondary,
                        modifier = Modifier.size(AuraSizes.iconSm),
                    )
                    Spacer(Modifier.width(AuraSpacing.xs))
                    Column {
                        Text("sleep timer", style = MaterialTheme.typography.headlineMedium)
                        Text(
                            text = when {
                                // The track-end flag is checked first, so if it is set the status
                                // reads "stopping after this song" even when seconds remain on the
                                // timer.
                                playerState.sleepStopAtTrackEnd -> "stopping after this song"
                                // For example, 125 remaining seconds show "pausing in " followed
                                // by Track.formatSeconds(125), while zero or negative values fall
                                // through to "off".
                                playerState.sleepTimerRemainingSec > 0 ->
                                    "pausing in ${Track.formatSeconds(playerState.sleepTimerRemainingSec)}"
                                else -> "off"
                            },
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                Spacer(Modifier.height(AuraSpacing.sm))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(AuraSpacing.xs)) {
                    // Each pair is a minute count and its label, and the list order sets the pill
                    // order left to right. A tap passes the minute count to onSetSleepMinutes, so
                    // the "off" pill sends 0.
                    items(
                        listOf(
                            0 to "off",
                            15 to "15m",
                            30 to "30m",
                            45 to "45m",
                            60 to "60m",
                        ),
                    ) { (minutes, label) ->
                        GlassSelectablePill(
                            label = label,
                            // a running timer marks the pill whose 15-minute step holds the time
                            // left; "off" is marked while none runs.
                            selected = !playerState.sleepStopAtTrackEnd && playerState.sleepTimerRemainingSec in (minutes - 15) * 60L + 1..minutes * 60L,
                            onClick = { onSetSleepMinutes(minutes) },
                        )
                    }
                    // The track-end option is added after the presets, and SleepTrackEndItem
                    // receives the same player state and the track-end callback.
                    item {
                        SleepTrackEndItem(
                            playerState = playerState,
                            onSetSleepTrackEnd = onSetSleepTrackEnd,
                        )
                    }
                }
            }
        }
}

/** The track-end pill after the minute pills; selected while the timer waits for the song's end. */
@Composable
internal fun SleepTrackEndItem(playerState: PlayerUiState, onSetSleepTrackEnd: () -> Unit) {
    GlassSelectablePill(label = "end of song", selected = playerState.sleepStopAtTrackEnd, onClick = onSetSleepTrackEnd)
}
