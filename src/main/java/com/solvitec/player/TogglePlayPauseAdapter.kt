/*
 * A no-argument function object; each invoke calls togglePlayPause on the held
 * AuraPlayerController.
 */
package com.solvitec.player

import com.solvitec.player.service.AuraPlayerController

private class TogglePlayPauseAdapter(private val controller: AuraPlayerController) : () -> Unit {
    override fun invoke() {
        controller.togglePlayPause()
    }
}
