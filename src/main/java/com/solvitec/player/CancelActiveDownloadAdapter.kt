/*
 * A (String) -> Unit function object that passes a download id straight to the view model's
 * cancelActiveDownload.
 */
package com.solvitec.player

import com.solvitec.player.ui.AuraViewModel

private class CancelActiveDownloadAdapter(private val viewModel: AuraViewModel) : (String) -> Unit {
    override fun invoke(downloadId: String) {
        viewModel.cancelActiveDownload(downloadId)
    }
}
