/*
 * One track in a list: cover, title and artist (or a subtitle given by the caller), a marker for
 * the current track and for downloaded ones, and a more button for the track's menu. Tapping the
 * row plays it.
 */
package com.solvitec.player.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.solvitec.player.model.Track
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing

@Composable
fun SongRow(
    track: Track,
    isCurrent: Boolean,
    isPlaying: Boolean,
    isDownloaded: Boolean,
    onClick: () -> Unit,
    onMoreClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitleOverride: String? = null,
) {
    Row(
        modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = AuraSpacing.md, vertical = AuraSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverArtwork(track.highResThumbnail, Modifier.size(AuraSizes.songRowArtwork))
        Spacer(Modifier.width(AuraSpacing.sm))
        Column(Modifier.weight(1f)) {
            Text(
                track.displayTitle,
                color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitleOverride ?: track.displayArtist,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (isCurrent && isPlaying) {
            Icon(Icons.Rounded.GraphicEq, "playing", Modifier.size(AuraSizes.iconSm), tint = MaterialTheme.colorScheme.primary)
        }
        if (isDownloaded) {
            Icon(Icons.Rounded.DownloadDone, "downloaded", Modifier.size(AuraSizes.iconSm), tint = MaterialTheme.colorScheme.secondary)
        }
        IconButton(onClick = onMoreClick) {
            Icon(Icons.Rounded.MoreVert, "more options", tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
