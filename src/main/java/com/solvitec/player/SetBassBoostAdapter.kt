/*
 * A (Int) -> Unit function object that passes the value unchanged to the controller's
 * setBassBoost.
 */
package com.solvitec.player

import com.solvitec.player.service.AuraPlayerController

private class SetBassBoostAdapter(private val controller: AuraPlayerController) : (Int) -> Unit {
  override fun invoke(value: Int) {
    controller.setBassBoost(value)
  }
}
