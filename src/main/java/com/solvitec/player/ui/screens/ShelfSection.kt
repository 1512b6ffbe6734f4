/*
 * Renders one home shelf as a lazy list item: a header row with the lowercased title and subtitle
 * plus a play-all button, then a horizontal row of track cards. The button and every card call
 * onPlayTrack with the chosen track and the full shelf list. playerState is read per card to mark
 * the current track and whether it is playing. Because it extends LazyItemScope, it can only
 * be called from inside a lazy list item block.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.solvitec.player.R
import com.solvitec.player.model.HomeShelf
import com.solvitec.player.model.Track
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.components.ShelfAlbumCard
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing

@Composable
internal fun LazyItemScope.ShelfRow(
    shelf: HomeShelf,
    playerState: PlayerUiState,
    onPlayTrack: (Track, List<Track>) -> Unit,
) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AuraSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the text column whatever width the button leaves, so a long
                // title or subtitle is ellipsized on one line instead of squeezing the button.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = shelf.title.lowercase(),
                        style = MaterialTheme.typography.headlineMedium,
                        color = MaterialTheme.colorScheme.onBackground,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = shelf.subtitle.lowercase(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Expects shelf.tracks to be non-empty, since first() throws on an empty list.
                TextButton(
                    onClick = { onPlayTrack(shelf.tracks.first(), shelf.tracks) },
                    modifier = Modifier.defaultMinSize(minHeight = AuraSizes.minTouchTarget),
                ) {
                    Text(
                        text = stringResource(R.string.home_shelf_play_all),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            Spacer(modifier = Modifier.height(AuraSpacing.xs))
            LazyRow(
                contentPadding = PaddingValues(horizontal = AuraSpacing.md),
                horizontalArrangement = Arrangement.spacedBy(AuraSpacing.sm),
            ) {
                // Reading the list once means the button and every card hand onPlayTrack the same
                // list instance.
                val tracks = shelf.tracks
                items(
                    items = tracks,
                    key = { "${shelf.id}_${it.id}" },
                ) { track ->
                    val isCurrent = playerState.currentTrack?.id == track.id
                    ShelfAlbumCard(
                        track = track,
                        size = 160.dp,
                        isSelected = isCurrent,
                        isPlaying = isCurrent && playerState.isPlaying,
                        onClick = { onPlayTrack(track, tracks) },
                    )
                }
            }
            Spacer(modifier = Modifier.height(AuraSpacing.lg))
        }
}
