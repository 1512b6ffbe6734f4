/*
 * Returns null for every item, so no item gets a value.
 */
package com.solvitec.player.ui.screens

// Shared stateless lambda that yields no value for any item.
object SettingsAudioLabDefaultKey : Function1<Any?, Any?> {
  override fun invoke(item: Any?) = null
}
