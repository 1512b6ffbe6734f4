/*
 * Tracks from one search, plus the corrected query when one exists.
 */
package com.solvitec.player.data.ytdlp

import com.solvitec.player.model.Track

data class SearchOutcome(
    val tracks: List<Track>,
    /** The corrected query, or null when none applies. */
    val correctedQuery: String? = null,
)
