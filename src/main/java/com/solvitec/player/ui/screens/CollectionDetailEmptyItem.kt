/*
 * Renders a lazy list item that shows an empty-state placeholder card, pairing a music note icon
 * and a fixed title with the message supplied by the caller.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.runtime.Composer

import com.solvitec.player.ui.components.StatePlaceholderCard

internal class CollectionDetailEmptyItem(
    /** Empty-state copy from the caller. */
    val emptyMessage: String,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        value: Int,
    ) {
        // The scope and Int arguments are ignored, so emptyMessage is the only input that changes
        // the card.
        StatePlaceholderCard(
            icon = Icons.Rounded.MusicNote,
            title = "empty collection",
            message = emptyMessage,
        )
    }
}
