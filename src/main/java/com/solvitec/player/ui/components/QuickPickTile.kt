/*
 * A compact quick-pick tile: small cover, title and artist on a glass card. The title turns to the
 * primary colour while the tile's track is the current one. Tapping the tile plays it.
 */
package com.solvitec.player.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.solvitec.player.model.Track
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass

@Composable
fun QuickPickTile(
    track: Track,
    isPlaying: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .madGlass(shape = AuraRadii.artwork, elevated = isPlaying)
            .clickable(onClick = onClick)
            .padding(AuraSpacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverArtwork(track.highResThumbnail, Modifier.size(AuraSizes.quickPickArtwork))
        Spacer(Modifier.width(AuraSpacing.xs))
        Column(Modifier.weight(1f)) {
            Text(
                track.displayTitle,
                color = if (isPlaying) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                track.displayArtist,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
