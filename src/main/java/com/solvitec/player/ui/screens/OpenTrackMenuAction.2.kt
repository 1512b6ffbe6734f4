/*
 * No-argument callback that opens the menu for one fixed track.
 */
package com.solvitec.player.ui.screens

import com.solvitec.player.model.Track

private class OpenTrackMenuAction(
    private val onOpenTrackMenu: (Track) -> Unit,
    private val track: Track,
) : () -> Unit {
    override fun invoke() = onOpenTrackMenu(track)
}
