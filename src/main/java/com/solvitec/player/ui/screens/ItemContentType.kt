/*
 * Maps a list index to its item's content type through the given function.
 */
package com.solvitec.player.ui.screens

class ItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
