/*
 * Wraps an AuraPlayerController as a callable taking two ints. Invoking it passes both ints, in
 * order, to setEqBandLevel on that controller.
 */
package com.solvitec.player

import com.solvitec.player.service.AuraPlayerController
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private class EqBandLevelFunction(receiver: Any?) :
    FunctionReferenceImpl(2, receiver, AuraPlayerController::class.java, "setEqBandLevel", "setEqBandLevel(II)V", 0),
    Function2<Int, Int, Unit> {
    /**
     * The stored receiver must be an AuraPlayerController, or this cast throws.
     */
    override fun invoke(bandIndex: Int, levelMb: Int) {
        (receiver as AuraPlayerController).setEqBandLevel(bandIndex, levelMb)
    }
}
