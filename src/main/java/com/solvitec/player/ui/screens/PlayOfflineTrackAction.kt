/*
 * Binds one track and the full offline list into a no-argument callback that starts playback at
 * that track.
 */
package com.solvitec.player.ui.screens

import com.solvitec.player.model.Track

internal class PlayOfflineTrackAction(
    private val onPlayOffline: (Track, List<Track>) -> Unit,
    private val track: Track,
    private val allOfflineTracks: List<Track>,
) : () -> Unit {
    override fun invoke() = onPlayOffline(track, allOfflineTracks)
}
