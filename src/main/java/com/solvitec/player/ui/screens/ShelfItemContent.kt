/*
 * Draws one shelf entry as an album card for the track at the given index in items. The card is
 * marked playing when its id matches the current track, and tapping it plays that track with the
 * shelf's full track list.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solvitec.player.model.HomeShelf
import com.solvitec.player.model.Track
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.components.ShelfAlbumCard

private class ShelfItemContent(
    private val items: List<Track>,
    private val playerState: PlayerUiState,
    private val onPlayTrack: (Track, List<Track>) -> Unit,
    private val shelf: HomeShelf,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must fall within items, or this lookup throws.
        val track = items[index]
        ShelfAlbumCard(
            track = track,
            isPlaying = playerState.currentTrack?.id == track.id,
            onClick = { onPlayTrack(track, shelf.tracks) },
        )
    }
}
