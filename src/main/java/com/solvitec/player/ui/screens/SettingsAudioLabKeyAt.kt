/*
 * Maps a list index to the key computed from that item.
 */
package com.solvitec.player.ui.screens

class SettingsAudioLabKeyAt(val key: Function1<Any, Any>, val items: List<Any>) : Function1<Int, Any> {
  override fun invoke(index: Int) = key.invoke(items.get(index))
}
