/*
 * A (String) -> Unit function object forwarding each new query value to the view model's
 * onSearchQueryChange.
 */
package com.solvitec.player

import com.solvitec.player.ui.AuraViewModel

private class OnSearchQueryChangeAdapter(private val viewModel: AuraViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onSearchQueryChange(value)
    }
}
