/*
 * Packages a filter and its selection callback as a no-argument function that a chip's click can
 * call directly.
 */
package com.solvitec.player.ui.screens

import com.solvitec.player.model.SearchFilter

/**
 * Click action of a filter chip: selects [filter] through [onSelectFilter].
 */
private class SearchFilterChipAction(
    private val onSelectFilter: (SearchFilter) -> Unit,
    private val filter: SearchFilter
) : () -> Unit {
    /**
     * Every call passes the same filter that was fixed at construction.
     */
    override fun invoke() = onSelectFilter(filter)
}
