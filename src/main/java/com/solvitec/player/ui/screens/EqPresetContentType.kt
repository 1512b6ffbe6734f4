/*
 * Looks up items[index] and returns contentType of that string, possibly null.
 */
package com.solvitec.player.ui.screens

class EqPresetContentType(private val contentType: (String) -> Any?, private val items: List<String>) :
    (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items.get(index))
}
