/*
 * Renders the home screen's quick-picks section as a heading followed by a two-column grid of
 * tiles built from the deduplicated home content. Each tile shows itself as playing when its track
 * id matches the player's current track. Tapping a tile passes that track and the whole
 * quick-picks list to the play callback, so the list can serve as the queue.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solvitec.player.model.Track
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.components.QuickPickTile
import com.solvitec.player.ui.theme.AuraSpacing

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.QuickPicks(
    homeContent: DeduplicatedHomeContent,
    playerState: PlayerUiState,
    onPlayTrack: (Track, List<Track>) -> Unit,
) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AuraSpacing.md, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(AuraSpacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "quick picks",
                style = MaterialTheme.typography.headlineMedium,
            )
            // chunked(2) makes rows of two, so five picks give [a,b], [c,d], [e] and only the last
            // row can hold a single tile. An empty list draws just the heading.
            homeContent.quickPicks.chunked(2).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AuraSpacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every tile has weight 1f, so two tiles split the row width equally after the
                    // xs gap.
                    row.forEach { track ->
                        QuickPickTile(
                            track = track,
                            isPlaying = playerState.currentTrack?.id == track.id,
                            onClick = { onPlayTrack(track, homeContent.quickPicks) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Keeps a lone tile in the last row at half width
                    if (row.size == 1) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
        // This bottom gap sits outside the padded Column and separates this section from the next
        // list item.
        Spacer(modifier = Modifier.height(AuraSpacing.lg))
}
