/*
 * A no-argument function object; each invoke calls cycleRepeatMode on the held
 * AuraPlayerController.
 */
package com.solvitec.player

import com.solvitec.player.service.AuraPlayerController

private class CycleRepeatModeAdapter(private val controller: AuraPlayerController) : () -> Unit {
    override fun invoke() {
        controller.cycleRepeatMode()
    }
}
