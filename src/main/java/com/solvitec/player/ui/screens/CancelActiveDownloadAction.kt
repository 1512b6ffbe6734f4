/*
 * Turns the cancel callback into a no-argument function that passes the download's processId when
 * invoked.
 */
package com.solvitec.player.ui.screens

import com.solvitec.player.model.ActiveDownload

internal class CancelActiveDownloadAction(
    private val onCancelActive: (String) -> Unit,
    private val download: ActiveDownload,
) : () -> Unit {
    override fun invoke() = onCancelActive(download.processId)
}
