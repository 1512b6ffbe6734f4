/*
 * Content-type function that ignores its item and always returns null, so every item shares one
 * type.
 */
package com.solvitec.player.ui.screens

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
