/*
 * Key function that ignores its item and always returns null.
 */
package com.solvitec.player.ui.screens

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
