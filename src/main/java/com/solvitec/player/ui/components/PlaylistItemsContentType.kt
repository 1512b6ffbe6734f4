/*
 * Turns a lazy-list index into a content type by applying contentType to the item at that index.
 */
package com.solvitec.player.ui.components

/** Maps an item index to the content type of the item at that index. */
class PlaylistItemsContentType(
  private val contentType: Function1<Any, Any?>,
  private val items: List<Any>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    // The result may be null, as it always is with PlaylistItemsNullContentType.
    return contentType(items[index])
  }
}
