/*
 * Shows the music library as one screen that switches between a root menu and three track-list
 * views, driven by a locally remembered sub-view value. The root lists shortcuts for liked songs,
 * history and a new-playlist dialog, followed by the user's playlists. Choosing an entry swaps the
 * sub-view, and each list view's header row sets it back to the root. Every list view uses
 * CollectionDetailList, which forwards play and menu taps to the caller's callbacks. Playlist
 * tracks are read from the view model as a flow, and playlist creation and deletion are sent to
 * the view model.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.solvitec.player.R
import com.solvitec.player.data.local.PlaylistEntity
import com.solvitec.player.model.Track
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.AuraViewModel
import com.solvitec.player.ui.components.CoverArtwork
import com.solvitec.player.ui.components.SongRow
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass

/**
 * Holds no data of its own apart from navigation and dialog state, so the caller supplies the
 * liked, history and playlist lists plus the downloaded ids. Playlist contents are the one
 * exception and are fetched here from the view model.
 */
@Composable
fun LibraryScreen(
    viewModel: AuraViewModel,
    playerState: PlayerUiState,
    likedTracks: List<Track>,
    downloadedIds: Set<String>,
    historyTracks: List<Track>,
    playlists: List<PlaylistEntity>,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onOpenTrackMenu: (Track) -> Unit,
    contentPadding: PaddingValues,
    // A playlist's rows also name their playlist, so the menu can remove the track from it.
    onOpenPlaylistTrackMenu: (Track, Long) -> Unit = { track, _ -> onOpenTrackMenu(track) },
) {
    // Every branch of the when below reads this value, and it is kept across recompositions, so
    // assigning it is how the screen moves between views.
    var libraryView by remember { mutableStateOf<LibrarySubView>(LibrarySubView.Root) }
    var showNewPlaylistDialog by remember { mutableStateOf(false) }
    // Text typed into the new-playlist dialog is kept at this level rather than inside the dialog,
    // so it survives the dialog closing and is cleared only after a successful create.
    var newName by remember { mutableStateOf("") }
    var newDesc by remember { mutableStateOf("") }

    // Copying the value into view lets the PlaylistDetail branch read view.playlist through a
    // smart cast, which is not possible on the delegated var itself.
    when (val view = libraryView) {
        is LibrarySubView.Liked -> CollectionDetailList(
            title = "liked songs",
            countLabel = pluralStringResource(R.plurals.song_count, likedTracks.size, likedTracks.size),
            emptyMessage = "tap the heart on any song to save it here.",
            tracks = likedTracks,
            playerState = playerState,
            downloadedIds = downloadedIds,
            onBack = { libraryView = LibrarySubView.Root },
            onPlayTrack = onPlayTrack,
            onOpenTrackMenu = onOpenTrackMenu,
            contentPadding = contentPadding,
        )
        is LibrarySubView.History -> CollectionDetailList(
            title = "recently played",
            countLabel = pluralStringResource(R.plurals.song_count, historyTracks.size, historyTracks.size),
            emptyMessage = "songs you listen to will appear here.",
            tracks = historyTracks,
            playerState = playerState,
            downloadedIds = downloadedIds,
            onBack = { libraryView = LibrarySubView.Root },
            onPlayTrack = onPlayTrack,
            onOpenTrackMenu = onOpenTrackMenu,
            contentPadding = contentPadding,
        )
        is LibrarySubView.PlaylistDetail -> {
            // Only the id is kept, so the flow is looked up again when the user opens a different
            // playlist, and the delete callback removes the playlist that is being shown.
            val playlistId = view.playlist.playlistId
            // Keying remember on playlistId reuses the same flow across recompositions and swaps
            // it only when the id changes. Until the first emission arrives, tracks is the empty
            // list, so the empty message and a zero count appear briefly.
            val tracks by remember(playlistId) { viewModel.observePlaylistTracks(playlistId) }
                .collectAsState(emptyList())
            CollectionDetailList(
                title = view.playlist.name,
                countLabel = view.playlist.description.ifBlank {
                    pluralStringResource(R.plurals.song_count, tracks.size, tracks.size)
                }.lowercase(),
                emptyMessage = "use the menu on any song in search or home to add it to this playlist.",
                tracks = tracks,
                playerState = playerState,
                downloadedIds = downloadedIds,
                onBack = { libraryView = LibrarySubView.Root },
                onDeletePlaylist = {
                    viewModel.deletePlaylist(playlistId)
                    libraryView = LibrarySubView.Root
                },
                onPlayTrack = onPlayTrack,
                onOpenTrackMenu = { onOpenPlaylistTrackMenu(it, playlistId) },
                contentPadding = contentPadding,
            )
        }
        LibrarySubView.Root -> {
            // Only the top and bottom of the caller's padding are used, with theme spacing added,
            // so the insets clear the surrounding bars. Horizontal padding comes from each row
            // instead.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    top = contentPadding.calculateTopPadding() + AuraSpacing.md,
                    bottom = contentPadding.calculateBottomPadding() + AuraSpacing.lg,
                ),
            ) {
                // The first three items are fixed shortcuts. Only the last one changes
                // libraryView; this one opens the dialog.
                item {
                    LibraryRowItem(
                        icon = Icons.AutoMirrored.Rounded.QueueMusic,
                        tint = MaterialTheme.colorScheme.primary,
                        title = "new playlist",
                        subtitle = "create a playlist",
                        onClick = { showNewPlaylistDialog = true },
                    )
                }
                item {
                    LibraryRowItem(
                        icon = Icons.Rounded.Favorite,
                        tint = MaterialTheme.colorScheme.primary,
                        title = "liked songs",
                        subtitle = pluralStringResource(R.plurals.song_count, likedTracks.size, likedTracks.size),
                        onClick = { libraryView = LibrarySubView.Liked },
                    )
                }
                item {
                    LibraryRowItem(
                        icon = Icons.AutoMirrored.Rounded.QueueMusic,
                        tint = MaterialTheme.colorScheme.primary,
                        title = "recently played",
                        subtitle = pluralStringResource(R.plurals.song_count, historyTracks.size, historyTracks.size),
                        onClick = { libraryView = LibrarySubView.History },
                    )
                }
                item {
                    Text(
                        text = "playlists",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(horizontal = AuraSpacing.md, vertical = AuraSpacing.sm),
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
                // The heading stays visible in both cases, and a placeholder line appears under it
                // when there are no playlists.
                if (playlists.isEmpty()) {
                    item {
                        Text(
                            text = "no playlists yet.",
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(horizontal = AuraSpacing.md, vertical = AuraSpacing.md),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    // LazyColumn requires keys to be unique, so two playlists with the same
                    // playlistId would throw. Stable keys also keep each row's state attached to
                    // its playlist when the list changes. The whole entity is captured so the
                    // detail view can show its name and description without another lookup.
                    items(playlists, key = { it.playlistId }) { entity ->
                        PlaylistRowItem(
                            entity = entity,
                            onClick = { libraryView = LibrarySubView.PlaylistDetail(entity) },
                        )
                    }
                }
            }
        }
    }

    // The dialog is drawn after the when, so it sits over whichever view is active, although only
    // the root can open it.
    if (showNewPlaylistDialog) {
        AlertDialog(
            onDismissRequest = { showNewPlaylistDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.createPlaylist(newName, newDesc)
                        showNewPlaylistDialog = false
                        newName = ""
                        newDesc = ""
                    },
                    enabled = newName.isNotBlank(),
                    modifier = Modifier.defaultMinSize(minHeight = AuraSizes.minTouchTarget),
                ) { Text(stringResource(R.string.dialog_create)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { showNewPlaylistDialog = false },
                    modifier = Modifier.defaultMinSize(minHeight = AuraSizes.minTouchTarget),
                ) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text("new playlist") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(AuraSpacing.sm)) {
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it },
                        label = { Text(stringResource(R.string.dialog_playlist_name)) },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = newDesc,
                        onValueChange = { newDesc = it },
                        label = { Text(stringResource(R.string.dialog_playlist_description)) },
                        singleLine = true,
                    )
                }
            },
            containerColor = MaterialTheme.colorScheme.surface,
            titleContentColor = MaterialTheme.colorScheme.onSurface,
            textContentColor = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Shared layout for liked, history and playlist views. The header item holds the back control,
 * and the track rows follow it. onDeletePlaylist defaults to null, and only the playlist branch
 * supplies it.
 */
@Composable
private fun CollectionDetailList(
    title: String,
    countLabel: String,
    emptyMessage: String,
    tracks: List<Track>,
    playerState: PlayerUiState,
    downloadedIds: Set<String>,
    onBack: () -> Unit,
    onDeletePlaylist: (() -> Unit)? = null,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onOpenTrackMenu: (Track) -> Unit,
    contentPadding: PaddingValues,
) {
    // The top offset is smaller than the root's (xs instead of md), but the bottom offset is the
    // same.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            top = contentPadding.calculateTopPadding() + AuraSpacing.xs,
            bottom = contentPadding.calculateBottomPadding() + AuraSpacing.lg,
        ),
    ) {
        // The header (CollectionDetailItem) holds back, share, delete, the title and count, and
        // play / shuffle; play starts the first track with the whole list as the queue.
        CollectionDetailItem(
            title = title,
            subtitle = countLabel,
            tracks = tracks,
            onBack = onBack,
            onDeleteCollection = onDeletePlaylist,
            onPlayTrack = onPlayTrack,
        )
        if (tracks.isEmpty()) {
            item {
                Text(
                    text = emptyMessage.lowercase(),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = AuraSpacing.md, vertical = AuraSpacing.md),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // Keys use track ids, so the same track appearing twice in one list would break the
            // uniqueness LazyColumn requires. Tapping any row plays that track with the full list
            // as its context, in the same way as "play".
            items(tracks, key = { it.id }) { track ->
                SongRow(
                    track = track,
                    isCurrent = playerState.currentTrackId == track.id,
                    isPlaying = playerState.isPlaying,
                    isDownloaded = track.id in downloadedIds,
                    onClick = { onPlayTrack(track, tracks) },
                    onMoreClick = { onOpenTrackMenu(track) },
                )
            }
        }
    }
}

/**
 * Generic tappable card with a tinted icon tile and two lines of text, both lowercased before
 * display. The root shortcuts and the detail headers share it.
 */
@Composable
internal fun LibraryRowItem(
    icon: ImageVector,
    tint: Color,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // Modifier order matters here. The outer padding is a margin outside the glass and outside the
    // touch area, while the inner padding sits inside both, so the whole visible card responds to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AuraSpacing.md, vertical = AuraSpacing.xxs)
            .madGlass(shape = AuraRadii.card)
            .clickable(onClick = onClick)
            .padding(horizontal = AuraSpacing.xs, vertical = AuraSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile is tinted with the same colour as the icon, and accentGlow is switched on.
        Box(
            modifier = Modifier
                .size(AuraSizes.songRowArtwork)
                .madGlass(shape = AuraRadii.artwork, elevated = true, tint = tint),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                contentDescription = null,
                tint = tint,
                modifier = Modifier.size(AuraSizes.iconMd),
            )
        }
        Spacer(modifier = Modifier.width(AuraSpacing.sm))
        // weight(1f) gives the text column whatever width is left after the tile and spacer, so
        // long titles are cut off with an ellipsis instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title.lowercase(),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(modifier = Modifier.height(AuraSpacing.xxs))
            Text(
                subtitle.lowercase(),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Same card layout as LibraryRowItem, but the artwork and text come from the playlist entity
 * itself.
 */
@Composable
internal fun PlaylistRowItem(
    entity: PlaylistEntity,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AuraSpacing.md, vertical = AuraSpacing.xxs)
            .madGlass(shape = AuraRadii.card)
            .clickable(onClick = onClick)
            .padding(horizontal = AuraSpacing.xs, vertical = AuraSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A cover is loaded only when coverUrl is not blank. Otherwise a glass placeholder with a
        // neutral icon colour is drawn at the same size, so rows stay aligned.
        if (!entity.coverUrl.isNullOrBlank()) {
            CoverArtwork(
                url = entity.coverUrl,
                modifier = Modifier.size(AuraSizes.songRowArtwork),
                shape = AuraRadii.artwork,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(AuraSizes.songRowArtwork)
                    .madGlass(shape = AuraRadii.artwork, elevated = true),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.QueueMusic,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(AuraSizes.iconMd),
                )
            }
        }
        Spacer(modifier = Modifier.width(AuraSpacing.sm))
        Column(modifier = Modifier.weight(1f)) {
            // The name is shown as stored, without lowercasing, whereas the detail header
            // lowercases it because it goes through LibraryRowItem.
            Text(
                entity.name,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(modifier = Modifier.height(AuraSpacing.xxs))
            // A blank description falls back to the word "playlist", so the second line is never
            // empty.
            Text(
                entity.description.ifBlank { "playlist" }.lowercase(),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
