/*
 * Wraps a move request that shifts the item at idx one slot earlier, to idx - 1.
 */
package com.solvitec.player.ui.screens

internal class MoveItemUpAction(
    private val onMoveItem: (Int, Int) -> Unit,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() {
        onMoveItem(idx, idx - 1)
    }
}
