/*
 * Adapts a track list and a per-track extension into an index-to-content-type function.
 */
package com.solvitec.player.ui.screens

import com.solvitec.player.model.Track

private class SearchScreenTrackContentType(
    private val items: List<Track>,
    private val contentType: Track.() -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].contentType()
}
