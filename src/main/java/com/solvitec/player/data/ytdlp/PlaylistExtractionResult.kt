/*
 * Result of extracting a playlist: its title, uploader and tracks.
 */
package com.solvitec.player.data.ytdlp

import com.solvitec.player.model.Track

data class PlaylistExtractionResult(
    val title: String,
    val uploader: String,
    val tracks: List<Track>,
)
