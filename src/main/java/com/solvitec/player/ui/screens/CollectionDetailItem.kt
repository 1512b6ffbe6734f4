/*
 * Adds one header item to a lazy list showing a collection's title and subtitle, with navigation
 * and action controls around them. The caller owns the track list and every callback. The item
 * never changes the list: it only hands tracks to shareMusic or onPlayTrack, or calls onBack and
 * onDeleteCollection. Every control that reads a track sits behind a non-empty check, so an empty
 * collection shows only back, an optional delete and the text block. Click lambdas are remembered
 * against the values they capture, so a recomposition with equal inputs reuses the same lambda.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.solvitec.player.model.Track
import com.solvitec.player.ui.shareMusic
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass

/**
 * Header item of a collection detail list. Back button + share/delete actions,
 * title block with big-text typography, and the primary play / shuffle
 * buttons under it.
 */
internal fun LazyListScope.CollectionDetailItem(
    title: String,
    subtitle: String,
    tracks: List<Track>,
    onBack: () -> Unit,
    onDeleteCollection: (() -> Unit)?,
    onPlayTrack: (Track, List<Track>) -> Unit,
) {
    // Everything is emitted as a single item with no key, so the whole header scrolls as one block
    // above whatever items the caller adds after it.
    item {
        Column(modifier = Modifier.padding(horizontal = AuraSpacing.md)) {
            // Top bar row: back button on the left, share/delete actions on the right
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .size(AuraSizes.minTouchTarget)
                        .madGlass(shape = AuraRadii.pill),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = "back",
                    )
                }
                // The weighted spacer takes all leftover width in the row, which pushes share and
                // delete to the right edge while back stays on the left.
                Spacer(modifier = Modifier.weight(1f))
                // Share is hidden for an empty collection, so shareMusic is never called with no
                // tracks from this screen.
                if (tracks.isNotEmpty()) {
                    // LocalContext is read only inside this branch. It is also a remember key, so
                    // a new context produces a new share callback instead of one that holds an old
                    // context.
                    val context = LocalContext.current
                    // Share callback remembered per (context, title, tracks).
                    val onShareClick = remember(context, title, tracks) {
                        {
                            shareMusic(context, title, tracks)
                        }
                    }
                    IconButton(onClick = onShareClick) {
                        Icon(
                            imageVector = Icons.Rounded.Share,
                            contentDescription = "share",
                        )
                    }
                }
                // Passing null for onDeleteCollection removes the delete button entirely. Any
                // non-null callback is used directly as the click handler, with no confirmation
                // step here.
                if (onDeleteCollection != null) {
                    IconButton(
                        onClick = onDeleteCollection,
                        modifier = Modifier
                            .size(AuraSizes.minTouchTarget)
                            .madGlass(shape = AuraRadii.pill),
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Delete,
                            contentDescription = "delete",
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(AuraSpacing.sm))
            // Title and subtitle are lowercased only for display, using Kotlin's
            // locale-independent lowercase(). The caller's strings are left unchanged.
            Text(
                text = title.lowercase(),
                style = MaterialTheme.typography.headlineLarge,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Spacer(modifier = Modifier.height(AuraSpacing.xxs))
            Text(
                text = subtitle.lowercase(),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // This check is what keeps the tracks.first() calls below from throwing
            // NoSuchElementException. Without it, clicking play or shuffle on an empty collection
            // would crash.
            if (tracks.isNotEmpty()) {
                Spacer(modifier = Modifier.height(AuraSpacing.md))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AuraSpacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Plays the collection in order, starting from the first track.
                    val onPlayClick = remember(onPlayTrack, tracks) {
                        { onPlayTrack(tracks.first(), tracks) }
                    }
                    // The full list is passed as the queue. For tracks [a, b, c], playback
                    // receives a as the starting track and [a, b, c] as the queue.
                    Button(
                        onClick = onPlayClick,
                        modifier = Modifier.defaultMinSize(minHeight = AuraSizes.minTouchTarget),
                        shape = AuraRadii.pill,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        ),
                    ) {
                        // The icon has no content description because the "play" text beside it
                        // already labels the button for accessibility.
                        Icon(
                            imageVector = Icons.Rounded.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.size(AuraSizes.iconSm),
                        )
                        Spacer(modifier = Modifier.width(AuraSpacing.xxs))
                        Text(
                            text = "play",
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    // Shuffles the tracks and starts from the first one of the shuffled list.
                    val onShuffleContentClick = remember(tracks, onPlayTrack) {
                        {
                            // Shuffling runs at click time rather than inside remember, so every
                            // click gets a fresh order. With [a, b, c], one click might pass b
                            // with [b, c, a] and the next a with [a, c, b]. shuffled() returns a
                            // new list, so the caller's tracks keep their order.
                            val shuffled = tracks.shuffled()
                            onPlayTrack(shuffled.first(), shuffled)
                        }
                    }
                    // Shuffle is a clickable Box instead of a Button. clickable is placed after
                    // madGlass and before padding, so the horizontal padding lies inside the touch
                    // area. The minimum height keeps the box at touch-target size like the play
                    // button.
                    Box(
                        modifier = Modifier
                            .defaultMinSize(minHeight = AuraSizes.minTouchTarget)
                            .madGlass(shape = AuraRadii.pill)
                            .clickable(onClick = onShuffleContentClick)
                            .padding(horizontal = AuraSpacing.md),
                        contentAlignment = Alignment.Center,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The icon and text set onSurface explicitly, because a plain Box does
                            // not supply a content color the way Button does through its colors.
                            Icon(
                                imageVector = Icons.Rounded.Shuffle,
                                contentDescription = null,
                                modifier = Modifier.size(AuraSizes.iconSm),
                                tint = MaterialTheme.colorScheme.onSurface,
                            )
                            Spacer(modifier = Modifier.width(AuraSpacing.xxs))
                            Text(
                                text = "shuffle",
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }
            }
            // This bottom spacer separates the header from the first list item the caller adds
            // after it.
            Spacer(modifier = Modifier.height(AuraSpacing.md))
        }
    }
}
