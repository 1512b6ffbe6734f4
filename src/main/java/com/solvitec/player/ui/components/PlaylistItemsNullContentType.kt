/*
 * Returns null for any input, so every item gets the same content type.
 */
package com.solvitec.player.ui.components

/** Default content type: every item maps to null. */
object PlaylistItemsNullContentType : Function1<Any?, Nothing?> {
  override operator fun invoke(item: Any?): Nothing? {
    return null
  }
}
