/*
 * Returns null as the content type for every index of items.
 */
package com.solvitec.player.ui.screens

// Items share no content type.
class QueueItemContentTypeLambda(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
