/*
 * A no-argument function object; each invoke calls clearUpcomingQueue on the held
 * AuraPlayerController.
 */
package com.solvitec.player

import com.solvitec.player.service.AuraPlayerController

private class ClearUpcomingQueueAdapter(private val controller: AuraPlayerController) : () -> Unit {
    override fun invoke() {
        controller.clearUpcomingQueue()
    }
}
