/*
 * Turns a per-track content-type function into a lookup by index, resolving each index through
 * items.
 */
package com.solvitec.player.ui.screens

import com.solvitec.player.model.Track

private class ShelfItemsContentType(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
