/*
 * Turns an index into a key by passing it and items[i] to key.
 */
package com.solvitec.player.ui.screens

class QueueItemKeyLambda<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
