/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package com.solvitec.player.ui.screens

private class TrackItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
