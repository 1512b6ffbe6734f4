/*
 * A shelf's poster card: a square cover of the given size with the title and artist below. The
 * selected (current) track's title takes the primary colour, and a playing one shows an equalizer
 * mark on its cover. Tapping the card plays it.
 */
package com.solvitec.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.solvitec.player.model.Track
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing

@Composable
fun ShelfAlbumCard(
    track: Track,
    isPlaying: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = AuraSizes.posterCardWidth,
    isSelected: Boolean = isPlaying,
) {
    Column(modifier.width(size).clip(AuraRadii.artworkLarge).clickable(onClick = onClick)) {
        Box(contentAlignment = Alignment.BottomEnd) {
            CoverArtwork(track.highResThumbnail, Modifier.size(size), AuraRadii.artworkLarge)
            if (isPlaying) {
                Icon(
                    Icons.Rounded.GraphicEq,
                    "playing",
                    Modifier
                        .padding(AuraSpacing.xs)
                        .clip(AuraRadii.pill)
                        .background(MaterialTheme.colorScheme.primary)
                        .padding(AuraSpacing.xxs)
                        .size(AuraSizes.iconSm),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
        Spacer(Modifier.height(AuraSpacing.xs))
        Text(
            track.displayTitle,
            color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 2,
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
