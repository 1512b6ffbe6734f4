/*
 * Presents a flow of string lists as a flow of sets by wrapping each collector in
 * LikedIdsCollector.
 */
package com.solvitec.player.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LikedIdsFlow(
    private val upstream: Flow<List<String>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect call subscribes to upstream separately.
        upstream.collect(LikedIdsCollector(collector))
    }
}
