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
    override fun invoke(p1: Int, p2: Int) {
        (receiver as AuraPlayerController).setEqBandLevel(p1, p2)
    }
}
