/*
 * A no-argument function object; each invoke calls clearSearch on the held view model.
 */
package com.solvitec.player

import com.solvitec.player.ui.AuraViewModel

private class ClearSearchAdapter(private val viewModel: AuraViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearSearch()
    }
}
