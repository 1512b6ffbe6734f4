/*
 * An (AudioQualityPreset) -> Unit function object; invoking it forwards the preset unchanged to
 * the controller's setQualityPreset.
 */
package com.solvitec.player

import com.solvitec.player.model.AudioQualityPreset
import com.solvitec.player.service.AuraPlayerController

private class SetQualityPresetAdapter(private val controller: AuraPlayerController) : (AudioQualityPreset) -> Unit {
    override fun invoke(preset: AudioQualityPreset) {
        controller.setQualityPreset(preset)
    }
}
