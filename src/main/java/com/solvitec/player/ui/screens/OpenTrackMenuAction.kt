/*
 * Click handler that opens the track menu for its one stored track.
 */
package com.solvitec.player.ui.screens

import com.solvitec.player.model.Track

internal class OpenTrackMenuAction(
    private val onOpenTrackMenu: (Track) -> Unit,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        onOpenTrackMenu(track)
    }
}
