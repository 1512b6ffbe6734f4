/*
 * A function object that ignores its argument and always returns null.
 */
package com.solvitec.player.ui.screens

object CollectionDetailNullKey : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        return null
    }
}
