/*
 * Content-type function that ignores its item and always returns null.
 */
package com.solvitec.player.ui.screens

private object ShelfItemsDefaultContentType : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? = null
}
