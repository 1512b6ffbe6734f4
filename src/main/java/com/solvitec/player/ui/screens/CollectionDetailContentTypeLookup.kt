/*
 * Turns a per-track content type function into an index-based one. Invoking it reads the track at
 * that index from items and returns contentType for that track, which may be null.
 */
package com.solvitec.player.ui.screens

import com.solvitec.player.model.Track

class CollectionDetailContentTypeLookup(
    /** Content type function for reusable row composition. */
    val contentType: (Track) -> Any?,
    /** Ordered rows. */
    val items: List<Track>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
