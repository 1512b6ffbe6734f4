/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.solvitec.player.ui.screens

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
