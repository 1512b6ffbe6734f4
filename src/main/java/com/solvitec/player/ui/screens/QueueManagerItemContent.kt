/*
 * Renders one queue row in a lazy list from its index into items. The index is compared with
 * playerState.currentIndex to choose the label, the styling and the controls: the current track is
 * highlighted with a playing icon, later tracks can be moved or removed, and earlier tracks can
 * only be removed. No queue edit happens here; each tap is passed as indices to onJumpToIndex,
 * onMoveItem or onRemoveIndex, which the caller supplies.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.solvitec.player.model.Track
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.components.CoverArtwork
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass

// One row of the queue list: an optional section label, then the track with jump, reorder and remove controls.
class QueueManagerItemContent(
    private val items: List<Track>,
    private val playerState: PlayerUiState,
    private val userRange: IntRange,
    private val contextStart: Int,
    private val onJumpToIndex: (Int) -> Unit,
    private val onMoveItem: (Int, Int) -> Unit,
    private val onRemoveIndex: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items, since List.get throws otherwise.
        val track = items[index]
        val current = index == playerState.currentIndex
        val after = index > playerState.currentIndex
        // At most one label shows, and the checks run in this order, so the current track only
        // ever reads now playing. With currentIndex 3, userRange 4..5 and contextStart 6, row 3
        // reads now playing, row 4 next in queue and row 6 next up.
        if (current) {
            Text("now playing", modifier = Modifier.padding(start = AuraSpacing.xs, top = AuraSpacing.xxs, bottom = AuraSpacing.xxs),
                color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        } else if (!userRange.isEmpty() && index == userRange.first) {
            // An empty userRange, such as 4..3, is skipped, so its first value never labels a row.
            Text("next in queue", modifier = Modifier.padding(start = AuraSpacing.xs, top = AuraSpacing.sm, bottom = AuraSpacing.xxs),
                color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        } else if (index == contextStart && contextStart in playerState.queue.indices) {
            // The indices check keeps a contextStart outside the queue from labelling any row.
            Text("next up", modifier = Modifier.padding(start = AuraSpacing.xs, top = AuraSpacing.sm, bottom = AuraSpacing.xxs),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        val rowShape = AuraRadii.card
        // Only the current row gets the glass background, and the other rows are clipped to the
        // same shape. Clipping before clickable keeps the press ripple inside the rounded corners,
        // and padding after it makes the whole padded area tappable.
        Row(modifier = Modifier.fillMaxWidth().let { if (current) it.madGlass(rowShape, true) else it.clip(rowShape) }
            .clickable { onJumpToIndex(index) }.padding(horizontal = AuraSpacing.xs, vertical = AuraSpacing.xs),
            verticalAlignment = Alignment.CenterVertically) {
            CoverArtwork(track.highResThumbnail, Modifier.size(AuraSizes.miniPlayerArtwork), AuraRadii.artwork)
            Spacer(Modifier.width(AuraSpacing.xs))
            // The weight gives the text the space left after the artwork and buttons, so long
            // titles are cut off with an ellipsis rather than pushing the buttons out.
            Column(modifier = Modifier.weight(1f)) {
                Text(track.displayTitle,
                    color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(track.displayArtist, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The current row has no move or remove buttons.
            if (current) {
                Icon(Icons.Rounded.GraphicEq, contentDescription = "playing",
                    modifier = Modifier.padding(horizontal = AuraSpacing.xs).size(AuraSizes.iconMd),
                    tint = MaterialTheme.colorScheme.primary)
            } else {
                if (after) {
                    // Move up appears only from two rows past the current track, so no track can
                    // be moved onto or above the playing position. With currentIndex 3, row 4 has
                    // no up arrow and row 5 moves to 4.
                    if (index > playerState.currentIndex + 1) {
                        IconButton(onClick = { onMoveItem(index, index - 1) }, modifier = Modifier.size(AuraSizes.minTouchTarget)) { Icon(Icons.Rounded.KeyboardArrowUp, "move up") }
                    }
                    // The last row of playerState.queue has no down arrow.
                    if (index < playerState.queue.lastIndex) {
                        IconButton(onClick = { onMoveItem(index, index + 1) }, modifier = Modifier.size(AuraSizes.minTouchTarget)) { Icon(Icons.Rounded.KeyboardArrowDown, "move down") }
                    }
                    IconButton(onClick = { onRemoveIndex(index) }, modifier = Modifier.size(AuraSizes.minTouchTarget)) { Icon(Icons.Rounded.Close, "remove") }
                } else {
                    // Tracks before the current one can be removed but not reordered.
                    IconButton(onClick = { onRemoveIndex(index) }, modifier = Modifier.size(AuraSizes.minTouchTarget)) { Icon(Icons.Rounded.Close, "remove") }
                }
            }
        }
    }
}
