/*
 * A no-argument function object; each invoke calls setSleepAtEndOfTrack on the held
 * AuraPlayerController.
 */
package com.solvitec.player

import com.solvitec.player.service.AuraPlayerController

private class SetSleepAtEndOfTrackAdapter(private val controller: AuraPlayerController) : () -> Unit {
    override fun invoke() {
        controller.setSleepAtEndOfTrack()
    }
}
