/*
 * Presents a flow of liked-track entity lists as a flow of tracks. LikedTracksCollector converts
 * each emission.
 */
package com.solvitec.player.ui

import com.solvitec.player.data.local.LikedTrackEntity
import com.solvitec.player.model.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LikedTracksFlow(
    private val upstream: Flow<List<LikedTrackEntity>>,
) : Flow<List<Track>> {
    override suspend fun collect(collector: FlowCollector<List<Track>>) {
        // Every call to collect starts its own upstream collection and maps each emission in the
        // collector's coroutine.
        upstream.collect(LikedTracksCollector(collector))
    }
}
