/*
 * Turns a per-track key function into a key lookup by index over items.
 */
package com.solvitec.player.ui.screens

import com.solvitec.player.model.Track

private class ShelfItemsKey(private val key: (Track) -> Any, private val items: List<Track>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
