/*
 * Playlist record; the id defaults to 0 and the creation time to construction time.
 */
package com.solvitec.player.data.local

data class PlaylistEntity(
    val playlistId: Long = 0,
    val name: String,
    val description: String = "",
    val coverUrl: String = "",
    val createdAtMs: Long = System.currentTimeMillis()
)
