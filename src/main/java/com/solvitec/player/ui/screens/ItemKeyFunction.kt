/*
 * Index lookup goes through `List.get`, so an index outside the list throws.
 */
package com.solvitec.player.ui.screens

// Maps a list index to the key of the item at that index.
private class ItemKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
