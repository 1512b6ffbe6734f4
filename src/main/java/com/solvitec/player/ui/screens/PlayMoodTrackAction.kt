/*
 * Click handler that starts one track, passing the moodTracks list read from its stored browse
 * state when clicked.
 */
package com.solvitec.player.ui.screens

import com.solvitec.player.model.Track
import com.solvitec.player.ui.BrowseUiState

internal class PlayMoodTrackAction(
    private val onPlayTrack: (Track, List<Track>) -> Unit,
    private val track: Track,
    private val browseState: BrowseUiState,
) : () -> Unit {
    override fun invoke() {
        onPlayTrack(track, browseState.moodTracks)
    }
}
