/*
 * A (Boolean) -> Unit function object that passes the enabled flag straight to the controller's
 * setSponsorBlockEnabled.
 */
package com.solvitec.player

import com.solvitec.player.service.AuraPlayerController

private class SetSponsorBlockEnabledAdapter(private val controller: AuraPlayerController) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        controller.setSponsorBlockEnabled(enabled)
    }
}
