/*
 * Wraps an AuraPlayerController as a callable taking one string. Invoking it passes that string
 * straight to applyEqPreset on the controller.
 */
package com.solvitec.player

import com.solvitec.player.service.AuraPlayerController
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class EqPresetFunction(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, AuraPlayerController::class.java, "applyEqPreset", "applyEqPreset(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    /**
     * The stored receiver must be an AuraPlayerController, or this cast throws.
     */
    override fun invoke(presetName: String) {
        (receiver as AuraPlayerController).applyEqPreset(presetName)
    }
}
