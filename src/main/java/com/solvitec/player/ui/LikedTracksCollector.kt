/*
 * Adapts a collector of track lists so that it takes lists of liked-track entities, converting
 * each entity with toTrack.
 */
package com.solvitec.player.ui

import com.solvitec.player.data.local.LikedTrackEntity
import com.solvitec.player.model.Track
import kotlinx.coroutines.flow.FlowCollector

class LikedTracksCollector(
    private val downstream: FlowCollector<List<Track>>
) : FlowCollector<List<LikedTrackEntity>> {
    override suspend fun emit(value: List<LikedTrackEntity>) {
        // Entity order is kept, and an empty list is sent on as an empty list.
        downstream.emit(value.map { it.toTrack() })
    }
}
