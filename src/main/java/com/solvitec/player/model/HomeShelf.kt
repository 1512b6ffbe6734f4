/*
 * Serializable shelf that groups a titled, subtitled list of tracks under an id.
 */
package com.solvitec.player.model

import kotlinx.serialization.Serializable

@Serializable
data class HomeShelf(
    val id: String,
    val title: String,
    val subtitle: String,
    val tracks: List<Track>
)
