/*
 * A no-argument function object; each invoke calls toggleShuffle on the held AuraPlayerController.
 */
package com.solvitec.player

import com.solvitec.player.service.AuraPlayerController

private class ToggleShuffleAdapter(private val controller: AuraPlayerController) : () -> Unit {
    override fun invoke() {
        controller.toggleShuffle()
    }
}
