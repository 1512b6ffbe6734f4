/*
 * A no-argument function object; each invoke calls skipPrevious on the held controller.
 */
package com.solvitec.player

import com.solvitec.player.service.AuraPlayerController

private class SkipPreviousAdapter(private val controller: AuraPlayerController) : () -> Unit {
    override fun invoke() {
        controller.skipPrevious()
    }
}
