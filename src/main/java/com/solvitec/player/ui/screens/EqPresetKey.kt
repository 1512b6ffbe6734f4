/*
 * Looks up items[index] and returns key applied to that string.
 */
package com.solvitec.player.ui.screens

class EqPresetKey(private val key: (String) -> Any, private val items: List<String>) :
    (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items.get(index))
}
