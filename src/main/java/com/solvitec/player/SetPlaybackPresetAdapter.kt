/*
 * A (PlaybackPreset) -> Unit function object; invoking it forwards the preset unchanged to the
 * controller's setPlaybackPreset.
 */
package com.solvitec.player

import com.solvitec.player.model.PlaybackPreset
import com.solvitec.player.service.AuraPlayerController

private class SetPlaybackPresetAdapter(private val controller: AuraPlayerController) : (PlaybackPreset) -> Unit {
    override fun invoke(preset: PlaybackPreset) {
        controller.setPlaybackPreset(preset)
    }
}
