/*
 * No-argument callback that plays one track, queued by itself.
 */
package com.solvitec.player.ui.screens

import com.solvitec.player.model.Track

private class PlayTrackAction(
    private val onPlayTrack: (Track, List<Track>) -> Unit,
    private val track: Track,
) : () -> Unit {
    override fun invoke() = onPlayTrack(track, listOf(track))
}
