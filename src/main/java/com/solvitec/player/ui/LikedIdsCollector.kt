/*
 * Turns each emitted list of strings into a set before passing it downstream.
 */
package com.solvitec.player.ui

import kotlinx.coroutines.flow.FlowCollector

class LikedIdsCollector(
    private val downstream: FlowCollector<Set<String>>
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        // toSet drops duplicates and keeps first-seen order. For example, [a, b, a] becomes {a,
        // b}.
        downstream.emit(value.toSet())
    }
}
