/*
 * Adapts a collector of track lists so that it takes lists of history entities, converting each
 * entity with toTrack.
 */
package com.solvitec.player.ui

import com.solvitec.player.data.local.HistoryTrackEntity
import com.solvitec.player.model.Track
import kotlinx.coroutines.flow.FlowCollector

class SpecialHistoryCollector<T>(
    private val downstream: FlowCollector<List<Track>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Entity order is kept, and an empty list is sent on as an empty list.
        downstream.emit((value as List<HistoryTrackEntity>).map { it.toTrack() })
    }
}
