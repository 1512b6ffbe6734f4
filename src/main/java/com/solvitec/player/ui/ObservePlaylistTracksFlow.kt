/*
 * Presents a flow of playlist entity lists as a flow of tracks. Each emission is routed through
 * ObservePlaylistTracksCollector for conversion.
 */
package com.solvitec.player.ui

import com.solvitec.player.data.local.PlaylistTrackEntity
import com.solvitec.player.model.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObservePlaylistTracksFlow(
    private val upstream: Flow<List<PlaylistTrackEntity>>,
) : Flow<List<Track>> {
    override suspend fun collect(collector: FlowCollector<List<Track>>) {
        // Every call to collect starts its own upstream collection. The mapping runs on each
        // emission in the collector's coroutine.
        upstream.collect(ObservePlaylistTracksCollector(collector))
    }
}
