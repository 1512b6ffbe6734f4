/*
 * A (String) -> Unit function object that hands each query string unchanged to the view model's
 * removeRecentSearch.
 */
package com.solvitec.player

import com.solvitec.player.ui.AuraViewModel

private class RemoveRecentSearchAdapter(private val viewModel: AuraViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.removeRecentSearch(query)
    }
}
