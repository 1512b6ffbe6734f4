/*
 * Maps a list index to the content type computed from that item.
 */
package com.solvitec.player.ui.screens

class SettingsAudioLabContentTypeAt(val contentType: Function1<Any, Any>, val items: List<Any>) : Function1<Int, Any?> {
  override fun invoke(index: Int) = contentType.invoke(items.get(index))
}
