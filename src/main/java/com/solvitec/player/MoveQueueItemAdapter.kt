/*
 * A two-Int function object that passes from and to, in that order, to the controller's
 * moveQueueItem.
 */
package com.solvitec.player

import com.solvitec.player.service.AuraPlayerController

private class MoveQueueItemAdapter(private val controller: AuraPlayerController) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) {
        controller.moveQueueItem(from, to)
    }
}
