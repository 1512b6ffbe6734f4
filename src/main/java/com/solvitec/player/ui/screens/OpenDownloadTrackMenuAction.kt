/*
 * Captures a downloaded-track entity so a no-argument click handler can pass it to the
 * menu-opening callback.
 */
package com.solvitec.player.ui.screens

import com.solvitec.player.data.local.DownloadedTrackEntity

internal class OpenDownloadTrackMenuAction(
    private val onOpenDownloadTrackMenu: (DownloadedTrackEntity) -> Unit,
    private val entity: DownloadedTrackEntity,
) : () -> Unit {
    override fun invoke() = onOpenDownloadTrackMenu(entity)
}
