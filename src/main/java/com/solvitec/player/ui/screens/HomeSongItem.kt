/*
 * Emits one lazy-list row per track in items, marking the row that matches the player's current
 * track and flagging tracks whose id is in downloadedIds. Tapping a row calls onPlayTrack with
 * browseState.moodTracks as the queue; its more button opens the track menu.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.solvitec.player.model.Track
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.BrowseUiState
import com.solvitec.player.ui.components.SongRow

internal fun LazyListScope.homeSongItem(
    items: List<Track>,
    playerState: PlayerUiState,
    downloadedIds: Set<String>,
    onPlayTrack: (Track, List<Track>) -> Unit,
    browseState: BrowseUiState,
    onOpenTrackMenu: (Track) -> Unit,
) {
    // Rows are keyed by track id, so ids must be unique within items, because Compose rejects
    // duplicate keys.
    items(
        items = items,
        key = { it.id },
    ) { track ->
        MoodTrackItem(track, playerState, downloadedIds, onPlayTrack, browseState, onOpenTrackMenu)
    }
}

/** One mood track row: plays the track within the mood's tracks, its more button opens the menu. */
@Composable
internal fun MoodTrackItem(
    track: Track,
    playerState: PlayerUiState,
    downloadedIds: Set<String>,
    onPlayTrack: (Track, List<Track>) -> Unit,
    browseState: BrowseUiState,
    onOpenTrackMenu: (Track) -> Unit,
) {
    val isCurrent = playerState.currentTrack?.id == track.id
    // isPlaying is the player-wide flag and is the same for every row, so SongRow receives
    // isCurrent alongside it.
    val playing = playerState.isPlaying
    val isDownloaded = track.id in downloadedIds
    SongRow(
        track = track,
        isCurrent = isCurrent,
        isPlaying = playing,
        isDownloaded = isDownloaded,
        onClick = remember(onPlayTrack, track, browseState) { PlayMoodTrackAction(onPlayTrack, track, browseState) },
        onMoreClick = remember(onOpenTrackMenu, track) { OpenTrackMenuAction(onOpenTrackMenu, track) },
    )
}
