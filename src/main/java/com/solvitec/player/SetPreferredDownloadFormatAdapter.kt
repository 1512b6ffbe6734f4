/*
 * A (DownloadAudioFormat) -> Unit function object; invoking it forwards the chosen format
 * unchanged to the view model's setPreferredDownloadFormat.
 */
package com.solvitec.player

import com.solvitec.player.model.DownloadAudioFormat
import com.solvitec.player.ui.AuraViewModel

private class SetPreferredDownloadFormatAdapter(private val viewModel: AuraViewModel) : (DownloadAudioFormat) -> Unit {
    override fun invoke(format: DownloadAudioFormat) {
        viewModel.setPreferredDownloadFormat(format)
    }
}
