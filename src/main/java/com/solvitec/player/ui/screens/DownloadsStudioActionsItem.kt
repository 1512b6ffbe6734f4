/*
 * Shows two controls that play every offline track, followed by a large vertical gap. Both
 * controls call onPlayOffline with a starting track and a queue. The primary button plays the list
 * in its stored order, starting from its first element. The glass-styled box plays a shuffled copy
 * of the list instead. As a LazyItemScope extension, it is emitted inside a lazy list item.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.solvitec.player.model.Track
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass

@Composable
internal fun LazyItemScope.DownloadsStudioActionsItem(
    onPlayOffline: (Track, List<Track>) -> Unit,
    allOfflineTracks: List<Track>,
) {
    Row(
        modifier = Modifier.padding(horizontal = AuraSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(AuraSpacing.xs),
    ) {
        // Plays the tracks in stored order from index 0. For example, [A, B, C] starts A with
        // queue [A, B, C]. allOfflineTracks must be non-empty, because first() throws
        // NoSuchElementException on an empty list.
        Button(
            onClick = { onPlayOffline(allOfflineTracks.first(), allOfflineTracks) },
            modifier = Modifier.defaultMinSize(minHeight = AuraSizes.minTouchTarget),
            shape = AuraRadii.pill,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ),
            content = ComposableSingletonsDownloadsStudioScreenKt.downloadsPlayLabel,
        )
        // Uses the same minimum height as the button, so the two controls line up and both meet
        // the touch-target size.
        Box(
            modifier = Modifier
                .defaultMinSize(minHeight = AuraSizes.minTouchTarget)
                .madGlass(AuraRadii.pill, true)
                .clickable {
                    // Shuffle once so the first track and the queue stay in the same order
                    val shuffled = allOfflineTracks.shuffled()
                    // For example, [A, B, C] might shuffle to [C, A, B], which starts C with queue
                    // [C, A, B]. The list must be non-empty here too.
                    onPlayOffline(shuffled.first(), shuffled)
                }
                .padding(horizontal = AuraSpacing.md),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The description is null because the "shuffle" text beside the icon already
                // labels the control.
                Icon(
                    Icons.Rounded.Shuffle,
                    contentDescription = null,
                    modifier = Modifier.size(AuraSizes.iconSm),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.width(AuraSpacing.xxs))
                Text(
                    "shuffle",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
    // This spacer sits outside the Row, so it adds vertical space below the whole row rather than
    // between the controls.
    Spacer(Modifier.height(AuraSpacing.lg))
}
