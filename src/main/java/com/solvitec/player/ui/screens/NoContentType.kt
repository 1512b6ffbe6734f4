/*
 * A content-type function that returns null for every item.
 */
package com.solvitec.player.ui.screens

object NoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
