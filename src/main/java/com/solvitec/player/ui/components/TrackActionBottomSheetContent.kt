/*
 * Renders the body of a bottom sheet for one track: a header with artwork, title and artist, then
 * a column of action rows. Each row passes its work to a callback from the caller and, in most
 * rows, then calls onDismiss, so the caller owns both the side effects and whether the sheet is
 * shown. The playlist row only sets a MutableState shared with the caller. Sharing is the one
 * action done directly here, through shareMusic with the given Context.
 *
 * TrackActionBottomSheet, below, is the sheet itself: it hosts this body in a modal bottom sheet,
 * shows the playlist picker when the flag is set, and adds the rows of the sheet's other form (go
 * to the artist, remove from the playlist the track is shown in).
 */
package com.solvitec.player.ui.components

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material.icons.rounded.Share
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.solvitec.player.data.local.PlaylistEntity
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import com.solvitec.player.model.DownloadAudioFormat
import com.solvitec.player.model.Track
import com.solvitec.player.ui.shareMusic
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing

// Body of the track action bottom sheet; every action except "add to playlist" dismisses the sheet.
@Composable
internal fun TrackActionSheetContent(
    track: Track,
    context: Context,
    isLiked: Boolean,
    onDismiss: () -> Unit,
    onPlayNow: () -> Unit,
    onToggleLike: () -> Unit,
    onPlayNext: () -> Unit,
    onAddToQueue: () -> Unit,
    onStartRadio: () -> Unit,
    onDownload: (DownloadAudioFormat) -> Unit,
    preferredDownloadFormat: DownloadAudioFormat,
    showDeleteDownloadAction: Boolean,
    onDeleteDownload: (() -> Unit)?,
    showPlaylistDialog: MutableState<Boolean>,
    onGoToArtist: (() -> Unit)? = null,
    onRemoveFromPlaylist: (() -> Unit)? = null,
) {
    // Content is inset by md on the sides and lg at the bottom; the top has no padding from this
    // column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AuraSpacing.md)
            .padding(bottom = AuraSpacing.lg)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CoverArtwork(
                track.highResThumbnail,
                Modifier.size(AuraSizes.songRowArtwork),
                AuraRadii.artwork
            )

            Spacer(Modifier.width(AuraSpacing.sm))

            // weight(1f) gives the text column the width left after the artwork and spacer, so
            // long titles and artists are cut to one line with an ellipsis instead of widening the
            // row.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = track.displayTitle,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                Text(
                    text = track.displayArtist,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        Spacer(Modifier.height(AuraSpacing.md))

        // The third positional argument is the row's tint; rows that leave it out get whatever
        // SheetActionItem uses by default.
        SheetActionItem(
            Icons.Rounded.PlayArrow,
            "play now",
            MaterialTheme.colorScheme.primary,
            {
                // The action callback always runs before onDismiss, and every dismissing row in
                // this function keeps that order.
                onPlayNow()
                onDismiss()
            }
        )

        SheetActionItem(
            Icons.AutoMirrored.Rounded.QueueMusic,
            "play next",
            onClick = {
                onPlayNext()
                onDismiss()
            }
        )

        SheetActionItem(
            Icons.Rounded.Add,
            "add to queue",
            onClick = {
                onAddToQueue()
                onDismiss()
            }
        )

        SheetActionItem(
            Icons.Rounded.Radio,
            "start radio",
            onClick = {
                onStartRadio()
                onDismiss()
            }
        )

        // Icon, label and tint are all read from isLiked when composed: with isLiked true the row
        // shows a filled heart, "remove from liked" and the primary color; with false, an outlined
        // heart, "add to liked" and onSurface.
        SheetActionItem(
            if (isLiked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
            if (isLiked) "remove from liked" else "add to liked",
            if (isLiked) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            {
                onToggleLike()
                onDismiss()
            }
        )

        // This row does not call onDismiss, so the sheet stays open. The flag is only set to true
        // here and never cleared by this function.
        SheetActionItem(
            Icons.AutoMirrored.Rounded.PlaylistAdd,
            "add to playlist",
            onClick = { showPlaylistDialog.value = true }
        )

        // Shown only when the track's row is in a playlist.
        if (onRemoveFromPlaylist != null) {
            SheetActionItem(
                Icons.Rounded.RemoveCircleOutline,
                "remove from playlist",
                onClick = {
                    onRemoveFromPlaylist()
                    onDismiss()
                }
            )
        }

        if (onGoToArtist != null) {
            SheetActionItem(
                Icons.Rounded.Person,
                "go to artist",
                onClick = {
                    onGoToArtist()
                    onDismiss()
                }
            )
        }

        // Both conditions must hold to show the remove row. If the flag is true but the callback
        // is null, the download row is shown instead. The null check also lets onDeleteDownload be
        // called directly below.
        if (showDeleteDownloadAction && onDeleteDownload != null) {
            SheetActionItem(
                Icons.Rounded.DeleteOutline,
                "remove download",
                MaterialTheme.colorScheme.error,
                {
                    onDeleteDownload()
                    onDismiss()
                }
            )
        } else {
            // Lowercasing matches the other lowercase labels; for example, a format labelled "MP3"
            // gives the row text "download (mp3)".
            val preferredLabel = preferredDownloadFormat.label.lowercase()

            // The row always downloads in preferredDownloadFormat, and this sheet offers no choice
            // of format.
            SheetActionItem(
                Icons.Rounded.Download,
                "download ($preferredLabel)",
                onClick = {
                    onDownload(preferredDownloadFormat)
                    onDismiss()
                }
            )
        }

        // The current track is shared as a one-element list, together with its display title and a
        // fixed true argument, before the sheet is dismissed.
        SheetActionItem(
            Icons.Rounded.Share,
            "share",
            onClick = {
                shareMusic(context, track.displayTitle, listOf(track), true)
                onDismiss()
            }
        )
    }
}

/** One row of the sheet: an icon and a label in the given tint; the whole row is the touch target. */
@Composable
internal fun SheetActionItem(
    icon: ImageVector,
    label: String,
    tint: Color = MaterialTheme.colorScheme.onSurface,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = AuraSizes.minTouchTarget)
            .clip(AuraRadii.card)
            .clickable(onClick = onClick)
            .padding(horizontal = AuraSpacing.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, tint = tint)
        Spacer(Modifier.width(AuraSpacing.sm))
        Text(label, style = MaterialTheme.typography.titleMedium, color = tint)
    }
}

/**
 * The track action sheet: TrackActionSheetContent in a modal bottom sheet and, once "add to
 * playlist" sets the flag, the playlist picker over it (one TrackActionPlaylistItemContent row per
 * playlist, then a field to create a new playlist holding the track).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrackActionBottomSheet(
    track: Track,
    isFavorite: Boolean,
    playlists: List<PlaylistEntity>,
    audioFormat: DownloadAudioFormat,
    isDownloaded: Boolean,
    onPlay: () -> Unit,
    onAddToQueue: () -> Unit,
    onPlayNext: () -> Unit,
    onDownload: (DownloadAudioFormat) -> Unit,
    onGoToArtist: () -> Unit,
    onAddToPlaylist: (Long) -> Unit,
    onDismiss: () -> Unit,
    onRemoveFromPlaylist: (() -> Unit)?,
    onToggleLike: () -> Unit,
    onStartRadio: () -> Unit,
    onDeleteDownload: (() -> Unit)?,
    onCreatePlaylist: (String) -> Unit,
) {
    val showPlaylistDialog = remember { mutableStateOf(false) }
    // Fully expanded at once; the rows scroll when the screen is shorter than the sheet.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
        TrackActionSheetContent(
            track = track,
            context = LocalContext.current,
            isLiked = isFavorite,
            onDismiss = onDismiss,
            onPlayNow = onPlay,
            onToggleLike = onToggleLike,
            onPlayNext = onPlayNext,
            onAddToQueue = onAddToQueue,
            onStartRadio = onStartRadio,
            onDownload = onDownload,
            preferredDownloadFormat = audioFormat,
            showDeleteDownloadAction = isDownloaded,
            onDeleteDownload = onDeleteDownload,
            showPlaylistDialog = showPlaylistDialog,
            onGoToArtist = onGoToArtist,
            onRemoveFromPlaylist = onRemoveFromPlaylist,
        )
        }
    }
    if (showPlaylistDialog.value) {
        var newName by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showPlaylistDialog.value = false },
            title = { Text("add to playlist") },
            text = {
                LazyColumn {
                    items(
                        playlists.size,
                        key = PlaylistItemsKey({ (it as PlaylistEntity).playlistId }, playlists),
                        contentType = PlaylistItemsContentType(PlaylistItemsNullContentType, playlists),
                    ) { index ->
                        TrackActionPlaylistItemContent(playlists, onAddToPlaylist, onDismiss, showPlaylistDialog, index)
                    }
                    item {
                        OutlinedTextField(newName, { newName = it }, label = { Text("new playlist") }, singleLine = true)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onCreatePlaylist(newName)
                        showPlaylistDialog.value = false
                        onDismiss()
                    },
                    enabled = newName.isNotBlank(),
                ) { Text("create") }
            },
            dismissButton = { TextButton({ showPlaylistDialog.value = false }) { Text("cancel") } },
        )
    }
}
