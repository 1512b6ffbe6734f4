/*
 * Adapts a collector of track lists so that it takes lists of history entities, converting each
 * entity with toTrack.
 */
package com.solvitec.player.ui

import com.solvitec.player.data.local.HistoryTrackEntity
import com.solvitec.player.model.Track
import kotlinx.coroutines.flow.FlowCollector

class HistoryTracksCollector(
    private val downstream: FlowCollector<List<Track>>
) : FlowCollector<List<HistoryTrackEntity>> {
    override suspend fun emit(value: List<HistoryTrackEntity>) {
        // Entity order is kept, and an empty list is sent on as an empty list.
        downstream.emit(value.map { it.toTrack() })
    }
}
