/*
 * Confirm button for the new-playlist dialog, sharing the name, description and visibility state
 * that the dialog owns; a click with a usable name creates the playlist and closes the dialog.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.solvitec.player.R

import com.solvitec.player.ui.AuraViewModel
import com.solvitec.player.ui.theme.AuraSizes

@Composable
internal fun CreatePlaylistButton(
    viewModel: AuraViewModel,
    newName: MutableState<String>,
    newDesc: MutableState<String>,
    showNewPlaylistDialog: MutableState<Boolean>,
) {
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

@Composable
private fun CreatePlaylistLabel() {
    Text(stringResource(R.string.dialog_create))
}
