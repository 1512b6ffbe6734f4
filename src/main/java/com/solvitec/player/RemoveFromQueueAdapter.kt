/*
 * A (Int) -> Unit function object forwarding a queue index unchanged to the controller's
 * removeFromQueue.
 */
package com.solvitec.player

import com.solvitec.player.service.AuraPlayerController

private class RemoveFromQueueAdapter(private val controller: AuraPlayerController) : (Int) -> Unit {
    override fun invoke(index: Int) {
        controller.removeFromQueue(index)
    }
}
