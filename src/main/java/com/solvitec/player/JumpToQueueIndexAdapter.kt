/*
 * A (Int) -> Unit function object that forwards a queue index unchanged to the controller's
 * jumpToQueueIndex.
 */
package com.solvitec.player

import com.solvitec.player.service.AuraPlayerController

private class JumpToQueueIndexAdapter(private val controller: AuraPlayerController) : (Int) -> Unit {
    override fun invoke(index: Int) {
        controller.jumpToQueueIndex(index)
    }
}
