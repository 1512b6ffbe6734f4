/*
 * Turns a lazy-list index into a key by applying the key function to the item at that index.
 */
package com.solvitec.player.ui.components

/** Maps an item index to the key of the item at that index. */
class PlaylistItemsKey(
  private val key: Function1<Any, Any>,
  private val items: List<Any>,
) : Function1<Int, Any> {
  /**
   * An index outside items throws, so indexes must come from this same list.
   */
  override operator fun invoke(index: Int): Any = key(items[index])
}
