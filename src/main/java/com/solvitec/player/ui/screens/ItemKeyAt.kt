/*
 * Turns a per-item key function into an index lookup by fetching items[index] and then applying
 * key.
 */
package com.solvitec.player.ui.screens

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
