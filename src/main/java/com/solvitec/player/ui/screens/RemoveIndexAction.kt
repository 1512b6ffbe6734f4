/*
 * Behaves like RemoveItemAction: invoking it passes the stored idx to onRemoveIndex.
 */
package com.solvitec.player.ui.screens

internal class RemoveIndexAction(
    private val onRemoveIndex: (Int) -> Unit,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() {
        onRemoveIndex(idx)
    }
}
