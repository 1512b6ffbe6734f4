/*
 * A (Long) -> Unit function object passing positionMs unchanged to the controller's seekTo.
 */
package com.solvitec.player

import com.solvitec.player.service.AuraPlayerController

private class SeekToAdapter(private val controller: AuraPlayerController) : (Long) -> Unit {
    override fun invoke(positionMs: Long) {
        controller.seekTo(positionMs)
    }
}
