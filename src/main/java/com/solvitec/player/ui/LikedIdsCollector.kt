/*
 * Turns each emitted list of strings into a set before passing it downstream.
 */
package com.solvitec.player.ui

import kotlinx.coroutines.flow.FlowCollector

class SpecialSetCollector<T>(
    private val downstream: FlowCollector<Set<String>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // toSet drops duplicates and keeps first-seen order. For example, [a, b, a] becomes {a,
        // b}.
        downstream.emit((value as List<String>).toSet())
    }
}
