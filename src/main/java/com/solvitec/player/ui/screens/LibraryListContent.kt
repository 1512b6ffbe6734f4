/*
 * Holds everything needed to fill a lazy list with one library collection and, when invoked with a
 * LazyListScope, passes it all to buildLibraryList together with that scope. Because it is a
 * (LazyListScope) -> Unit function object, it can be handed to any API that expects a list
 * builder. It keeps no mutable state, so every invocation builds from the same values captured at
 * construction.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyListScope

import com.solvitec.player.model.Track
import com.solvitec.player.service.PlayerUiState

class LibraryListContent(
    /** Tracks of the collection. */
    val tracks: List<Track>,
    /** Collection title. */
    val title: String,
    /** Supporting collection text. */
    val subtitle: String,
    /** Play-all callback. */
    val onPlayAll: () -> Unit,
    /** Shuffle callback. */
    val onShuffle: () -> Unit,
    /** Plays one collection track. */
    val onPlayTrack: (Track, List<Track>) -> Unit,
    /** Empty-state text. */
    val emptyMessage: String,
    /** Current playback state. */
    val playerState: PlayerUiState,
    /** Downloaded song ids. */
    val downloadedIds: Set<String>,
    /** Requests the shared song options sheet for a row. */
    val onOpenTrackMenu: (Track) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Arguments are passed by name, so their order here need not match the constructor; scope
        // is the only value that is not captured.
        buildLibraryList(
            tracks = tracks,
            title = title,
            subtitle = subtitle,
            onPlayAll = onPlayAll,
            onShuffle = onShuffle,
            emptyMessage = emptyMessage,
            playerState = playerState,
            downloadedIds = downloadedIds,
            scope = scope,
            onOpenTrackMenu = onOpenTrackMenu,
            onPlayTrack = onPlayTrack,
        )
    }
}
