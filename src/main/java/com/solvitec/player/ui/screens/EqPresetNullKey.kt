/*
 * A function that ignores its argument and always returns null.
 */
package com.solvitec.player.ui.screens

object EqPresetNullKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? {
        return null
    }

}
