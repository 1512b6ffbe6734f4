/*
 * Holds quick-pick tracks, an optional featured track with its queue, and shelves as one value.
 */
package com.solvitec.player.ui.screens

import com.solvitec.player.model.HomeShelf
import com.solvitec.player.model.Track

internal data class DeduplicatedHomeContent(
    val quickPicks: List<Track>,
    val featuredTrack: Track?,
    val featuredQueue: List<Track>,
    val shelves: List<HomeShelf>,
)
