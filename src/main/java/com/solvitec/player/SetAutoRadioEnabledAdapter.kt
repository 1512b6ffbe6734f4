/*
 * A (Boolean) -> Unit function object that passes the enabled flag to the controller's
 * setAutoRadioEnabled.
 */
package com.solvitec.player

import com.solvitec.player.service.AuraPlayerController

private class SetAutoRadioEnabledAdapter(private val controller: AuraPlayerController) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        controller.setAutoRadioEnabled(enabled)
    }
}
