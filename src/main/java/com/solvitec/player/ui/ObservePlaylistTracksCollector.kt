/*
 * Adapts a collector of track lists so that it takes lists of playlist entities, converting each
 * entity before passing the list on.
 */
package com.solvitec.player.ui

import com.solvitec.player.data.local.PlaylistTrackEntity
import com.solvitec.player.model.Track
import kotlinx.coroutines.flow.FlowCollector

class ObservePlaylistTracksCollector(
    private val downstream: FlowCollector<List<Track>>
) : FlowCollector<List<PlaylistTrackEntity>> {
    override suspend fun emit(value: List<PlaylistTrackEntity>) {
        // Entity order is kept, and an empty list is sent on as an empty list.
        downstream.emit(value.map { it.toTrack() })
    }
}
