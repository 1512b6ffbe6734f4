/*
 * Draws the song row for one index of a collection list, marking whether that row's track is
 * current and downloaded, and routing its taps back to the caller. A tap on the row plays the
 * track with the whole tracks list as context. The more button opens the options sheet for that
 * track alone.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solvitec.player.model.Track
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.components.SongRow

@Composable
fun LazyItemScope.CollectionDetailItemContent(
    /** Ordered collection rows. */
    items: List<Track>,
    /** Current playback state. */
    playerState: PlayerUiState,
    /** Downloaded song ids. */
    downloadedIds: Set<String>,
    /** Playback callback for the full collection context. */
    onPlayTrack: (Track, List<Track>) -> Unit,
    /** Complete track list passed along with the played track. */
    tracks: List<Track>,
    /** Requests the shared song options sheet for a row. */
    onOpenTrackMenu: (Track) -> Unit,
    index: Int,
) {
        val track = items[index]
        // current compares ids, so a null currentTrack makes it false for every row. playing is
        // the single isPlaying flag and is passed to every row, whether or not that row is
        // current.
        SongRow(
            track = track,
            isCurrent = playerState.currentTrack?.id == track.id,
            isPlaying = playerState.isPlaying,
            isDownloaded = downloadedIds.contains(track.id),
            onClick = { onPlayTrack(track, tracks) },
            onMoreClick = { onOpenTrackMenu(track) },
        )
}
