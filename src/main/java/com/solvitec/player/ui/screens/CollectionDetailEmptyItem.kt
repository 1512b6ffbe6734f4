/*
 * Renders a lazy list item that shows an empty-state placeholder card, pairing a music note icon
 * and a fixed title with the message supplied by the caller.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.runtime.Composable

import com.solvitec.player.ui.components.StatePlaceholderCard

@Composable
internal fun LazyItemScope.CollectionDetailEmptyItem(
    /** Empty-state copy from the caller. */
    emptyMessage: String,
) {
        // emptyMessage is the only input that changes the card.
        StatePlaceholderCard(
            icon = Icons.Rounded.MusicNote,
            title = "empty collection",
            message = emptyMessage,
        )
}
