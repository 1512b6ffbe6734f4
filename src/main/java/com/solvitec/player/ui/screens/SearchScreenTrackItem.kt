/*
 * Renders a search-result track as a SongRow, flagging selection and download from shared state
 * and forwarding taps to callbacks.
 */
package com.solvitec.player.ui.screens

import androidx.compose.runtime.Composable
import com.solvitec.player.model.Track
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.components.SongRow

@Composable
internal fun SearchResultRow(
    track: Track,
    tracks: List<Track>,
    playerState: PlayerUiState,
    downloadedIds: Set<String>,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onOpenTrackMenu: (Track) -> Unit
) {
    SongRow(
        track = track,
        isCurrent = playerState.currentTrack?.id == track.id,
        isPlaying = playerState.isPlaying,
        isDownloaded = track.id in downloadedIds,
        onClick = { onPlayTrack(track, tracks) },
        onMoreClick = { onOpenTrackMenu(track) }
    )
}
