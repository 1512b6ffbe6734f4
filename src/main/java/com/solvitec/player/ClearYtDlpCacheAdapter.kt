/*
 * A no-argument function object; each invoke calls clearYtDlpCache on the held view model.
 */
package com.solvitec.player

import com.solvitec.player.ui.AuraViewModel

private class ClearYtDlpCacheAdapter(private val viewModel: AuraViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearYtDlpCache()
    }
}
