/*
 * Turns a per-track key function into an index-based one by reading the track at that index from
 * items and returning its key.
 */
package com.solvitec.player.ui.screens

import com.solvitec.player.model.Track

class CollectionDetailKeyLookup(
    /** Stable row key function. */
    val key: (Track) -> Any,
    /** Ordered rows. */
    val items: List<Track>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
