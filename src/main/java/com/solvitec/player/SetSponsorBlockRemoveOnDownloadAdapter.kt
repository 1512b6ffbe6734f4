/*
 * A (Boolean) -> Unit function object that passes the flag straight to the view model's
 * setSponsorBlockRemoveOnDownload.
 */
package com.solvitec.player

import com.solvitec.player.ui.AuraViewModel

private class SetSponsorBlockRemoveOnDownloadAdapter(private val viewModel: AuraViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setSponsorBlockRemoveOnDownload(enabled)
    }
}
