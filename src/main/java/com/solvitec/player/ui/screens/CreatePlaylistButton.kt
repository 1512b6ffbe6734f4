/*
 * Confirm button for the new-playlist dialog, sharing the name, description and visibility state
 * that the dialog owns; a click with a usable name creates the playlist and closes the dialog.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.solvitec.player.ui.AuraViewModel
import com.solvitec.player.ui.theme.AuraSizes

private class CreatePlaylistButton(
    private val viewModel: AuraViewModel,
    private val newName: MutableState<String>,
    private val newDesc: MutableState<String>,
    private val showNewPlaylistDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                if (newName.value.isNotBlank()) {
                    viewModel.createPlaylist(newName.value, newDesc.value)
                    // The fields are cleared only after createPlaylist has read them, so the next
                    // dialog opens empty.
                    newName.value = ""
                    newDesc.value = ""
                    showNewPlaylistDialog.value = false
                }
            },
            modifier = Modifier.defaultMinSize(minHeight = AuraSizes.minTouchTarget),
            content = { CreatePlaylistLabel() },
        )
    }
}
