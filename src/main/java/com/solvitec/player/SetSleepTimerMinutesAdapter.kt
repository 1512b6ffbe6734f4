/*
 * A (Int) -> Unit function object forwarding the minutes value unchanged to the controller's
 * setSleepTimerMinutes.
 */
package com.solvitec.player

import com.solvitec.player.service.AuraPlayerController

private class SetSleepTimerMinutesAdapter(private val controller: AuraPlayerController) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        controller.setSleepTimerMinutes(minutes)
    }
}
