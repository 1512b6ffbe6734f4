/*
 * The mini player dock: artwork, title and artist of the current track, like and play/pause
 * buttons, and a thin progress line. Tapping the bar expands the full player.
 */
package com.solvitec.player.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass

@Composable
fun MiniPlayerBar(
    state: PlayerUiState,
    isLiked: Boolean,
    onLike: () -> Unit,
    onPlayPause: () -> Unit,
    onExpand: () -> Unit,
) {
    val track = state.currentTrack ?: return
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = AuraSpacing.md, vertical = AuraSpacing.xxs)
            .madGlass(AuraRadii.card, elevated = true)
            .clickable(onClick = onExpand),
    ) {
        Row(Modifier.padding(AuraSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = track.highResThumbnail,
                contentDescription = null,
                modifier = Modifier.size(AuraSizes.miniPlayerArtwork).clip(AuraRadii.artwork),
            )
            Spacer(Modifier.width(AuraSpacing.sm))
            Column(Modifier.weight(1f)) {
                Text(track.displayTitle, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                Text(
                    track.displayArtist,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            IconButton(onClick = onLike) {
                Icon(
                    if (isLiked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    contentDescription = if (isLiked) "unlike" else "like",
                    tint = if (isLiked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconButton(onClick = onPlayPause) {
                Icon(
                    if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = if (state.isPlaying) "pause" else "play",
                    modifier = Modifier.size(AuraSizes.iconLg),
                )
            }
        }
        LinearProgressIndicator(
            progress = { if (state.durationMs > 0) (state.positionMs.toFloat() / state.durationMs).coerceIn(0f, 1f) else 0f },
            modifier = Modifier.fillMaxWidth().height(AuraSizes.progressThin),
        )
    }
}
