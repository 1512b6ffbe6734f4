/*
 * Renders the recently-played entry as a lazy-list item: a row counting the history tracks,
 * followed by a gap. Clicking the row sets the shared sub-view state to the history list.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource

import com.solvitec.player.R
import com.solvitec.player.model.Track
import com.solvitec.player.ui.theme.AuraSpacing

@Composable
internal fun LazyItemScope.HistoryItem(
    historyTracks: List<Track>,
    subView: MutableState<LibrarySubView>,
) {
        LibraryRowItem(
            icon = Icons.Rounded.History,
            tint = MaterialTheme.colorScheme.secondary,
            title = "recently played",
            subtitle = pluralStringResource(R.plurals.song_count, historyTracks.size, historyTracks.size),
            onClick = { subView.value = LibrarySubView.History },
        )

        // The spacer sits inside this same item, so the gap under the history row scrolls with it
        // rather than being a separate list entry.
        Spacer(Modifier.height(AuraSpacing.lg))
}
