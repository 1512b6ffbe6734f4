/*
 * A (SearchFilter) -> Unit function object; each call passes the filter unchanged to the view
 * model's setSearchFilter.
 */
package com.solvitec.player

import com.solvitec.player.model.SearchFilter
import com.solvitec.player.ui.AuraViewModel

private class SetSearchFilterAdapter(private val viewModel: AuraViewModel) : (SearchFilter) -> Unit {
    override fun invoke(filter: SearchFilter) {
        viewModel.setSearchFilter(filter)
    }
}
