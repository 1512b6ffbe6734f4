/*
 * Captures an index so a no-argument callback can request removal of that entry.
 */
package com.solvitec.player.ui.screens

internal class RemoveItemAction(
    private val onRemoveIndex: (Int) -> Unit,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() {
        onRemoveIndex(idx)
    }
}
