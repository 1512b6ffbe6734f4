/*
 * Playlist record; the id defaults to 0 and the creation time to construction time.
 */
package com.solvitec.player.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val playlistId: Long = 0,
    val name: String,
    val description: String = "",
    val coverUrl: String? = null,
    val createdAtMs: Long = System.currentTimeMillis()
)
