/*
 * Binds a fixed queue index into a no-argument callback that jumps there.
 */
package com.solvitec.player.ui.screens

internal class JumpToIndexAction(
    private val onJumpToIndex: (Int) -> Unit,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() {
        onJumpToIndex(idx)
    }
}
