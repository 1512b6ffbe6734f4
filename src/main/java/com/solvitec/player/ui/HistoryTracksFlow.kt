/*
 * Presents a flow of history entity lists as a flow of tracks. HistoryTracksCollector converts
 * each emission.
 */
package com.solvitec.player.ui

import com.solvitec.player.data.local.HistoryTrackEntity
import com.solvitec.player.model.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HistoryTracksFlow(
    private val upstream: Flow<List<HistoryTrackEntity>>,
) : Flow<List<Track>> {
    override suspend fun collect(collector: FlowCollector<List<Track>>) {
        // Every call to collect starts its own upstream collection and maps each emission in the
        // collector's coroutine.
        upstream.collect(HistoryTracksCollector(collector))
    }
}
