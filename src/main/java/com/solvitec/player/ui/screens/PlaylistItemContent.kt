/*
 * Lazy-list item content for the playlist rows: it resolves the item at an index and shows it as a
 * playlist row that opens its detail view.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.solvitec.player.data.local.PlaylistEntity

@Composable
internal fun LazyItemScope.PlaylistItemContent(
    items: List<Any?>,
    subView: MutableState<LibrarySubView>,
    index: Int,
) {
        // Every element must be a PlaylistEntity; any other value makes this cast throw.
        val playlist = items[index] as PlaylistEntity
        PlaylistRowItem(
            entity = playlist,
            onClick = OpenPlaylistAction(playlist, subView),
        )
}
