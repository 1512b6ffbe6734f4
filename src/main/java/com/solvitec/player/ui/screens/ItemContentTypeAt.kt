/*
 * Turns a per-item content-type function into an index lookup by reading items[index] and then
 * applying contentType.
 */
package com.solvitec.player.ui.screens

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
