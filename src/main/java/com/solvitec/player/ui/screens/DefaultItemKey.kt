/*
 * Ignores its argument, so no item ever gets a distinct value.
 */
package com.solvitec.player.ui.screens

// Default per-item value for the playlist items; yields null for every item.
private object DefaultItemKey: (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
