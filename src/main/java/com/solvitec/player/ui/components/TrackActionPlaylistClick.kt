/*
 * Builds a no-argument click action for one playlist: running it adds the track by playlist id,
 * hides the playlist dialog and then dismisses the sheet.
 */
package com.solvitec.player.ui.components

import androidx.compose.runtime.MutableState
import com.solvitec.player.data.local.PlaylistEntity

/** Adds the track to the chosen playlist, closes the playlist dialog and dismisses the sheet. */
internal class TrackActionPlaylistClick(
  private val onAddToPlaylist: Function1<Long, Unit>,
  private val playlist: PlaylistEntity,
  private val onDismiss: Function0<Unit>,
  private val showPlaylistDialog: MutableState<Boolean>,
) : Function0<Unit> {
  override operator fun invoke() {
    onAddToPlaylist(playlist.playlistId)
    // The dialog flag is cleared before onDismiss runs, so it is already false during dismissal.
    showPlaylistDialog.value = false
    onDismiss()
  }
}
