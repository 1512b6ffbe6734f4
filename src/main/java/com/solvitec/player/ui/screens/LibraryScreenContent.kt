/*
 * Bundles the inputs of the library screen body into a function object that takes a Composer and
 * an Int, so the body can be run later with just those two values. Invoking it forwards every
 * captured field to libraryScreenBody, adds the given composer, and passes the Int as `$force`.
 * The object holds no state of its own. Values such as tracks and playerState are fixed at
 * construction, so showing changed data needs a new instance.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer

import com.solvitec.player.model.Track
import com.solvitec.player.service.PlayerUiState

class LibraryScreenContent(
    /** Collection title. */
    val title: String,
    /** Supporting collection text. */
    val subtitle: String,
    /** Empty-state text. */
    val emptyMessage: String,
    /** Tracks of the collection. */
    val tracks: List<Track>,
    /** Current playback state. */
    val playerState: PlayerUiState,
    /** Downloaded song ids. */
    val downloadedIds: Set<String>,
    /** Play-all affordance callback. */
    val onPlayAll: () -> Unit,
    /** Shuffle affordance callback. */
    val onShuffle: () -> Unit,
    /** Song row tap callback. */
    val onPlayTrack: (Track, List<Track>) -> Unit,
    /** Requests the shared song options sheet for a row. */
    val onOpenTrackMenu: (Track) -> Unit,
    /** Padding applied to the list content. */
    val contentPadding: PaddingValues,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$changed2`: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, value: Int) {
        // The three `$changed` fields are forwarded exactly as stored, and the invoke argument
        // value goes only to `$force`.
        libraryScreenBody(
            title = title,
            subtitle = subtitle,
            emptyMessage = emptyMessage,
            tracks = tracks,
            playerState = playerState,
            downloadedIds = downloadedIds,
            onPlayAll = onPlayAll,
            onShuffle = onShuffle,
            onPlayTrack = onPlayTrack,
            onOpenTrackMenu = onOpenTrackMenu,
            contentPadding = contentPadding,
            `$changed` = `$changed`,
            `$changed1` = `$changed1`,
            `$changed2` = `$changed2`,
            `$composer` = composer,
            `$force` = value,
        )
    }
}
