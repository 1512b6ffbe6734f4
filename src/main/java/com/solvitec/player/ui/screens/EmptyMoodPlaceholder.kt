/*
 * Shows an empty-state card with a music-note icon saying nothing is here yet, as a LazyItemScope
 * item. It differs from the downloads empty state only in icon and wording.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.runtime.Composable
import com.solvitec.player.ui.components.StatePlaceholderCard

@Composable
internal fun LazyItemScope.emptyMoodPlaceholder() {
    // The message points the user to another filter or a search, so the card is meant for a list
    // that came back empty.
    StatePlaceholderCard(
        icon = Icons.Rounded.MusicNote,
        title = "nothing here yet",
        message = "try another filter or search for a song.",
    )
}
