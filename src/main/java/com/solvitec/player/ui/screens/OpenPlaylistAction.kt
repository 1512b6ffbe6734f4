/*
 * Click handler bound to one playlist; invoking it replaces the shared sub-view state with that
 * playlist's detail view.
 */
package com.solvitec.player.ui.screens

import androidx.compose.runtime.MutableState
import com.solvitec.player.data.local.PlaylistEntity

internal class OpenPlaylistAction(
    private val playlist: PlaylistEntity,
    private val subView: MutableState<LibrarySubView>,
) : () -> Unit {
    override fun invoke() {
        subView.value = LibrarySubView.PlaylistDetail(playlist)
    }
}
