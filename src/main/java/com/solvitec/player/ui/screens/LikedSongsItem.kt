/*
 * Renders the library's liked-songs entry as a lazy-list item: one row showing the liked-track
 * count, which switches the shared sub-view state to the liked list when clicked.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.pluralStringResource

import com.solvitec.player.R
import com.solvitec.player.model.Track

@Composable
internal fun LazyItemScope.LikedSongsItem(
    likedTracks: List<Track>,
    subView: MutableState<LibrarySubView>,
) {
        LibraryRowItem(
            icon = Icons.Rounded.Favorite,
            tint = MaterialTheme.colorScheme.primary,
            title = "liked songs",
            subtitle = pluralStringResource(R.plurals.song_count, likedTracks.size, likedTracks.size),
            onClick = { subView.value = LibrarySubView.Liked },
        )
}
