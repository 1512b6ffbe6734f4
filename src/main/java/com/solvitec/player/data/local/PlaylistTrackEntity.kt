/*
 * Stores one track's metadata as a playlist entry and rebuilds a Track from it; addedAtMs defaults
 * to construction time in epoch milliseconds.
 */
package com.solvitec.player.data.local

import androidx.room.Entity
import com.solvitec.player.model.Track

@Entity(tableName = "playlist_tracks", primaryKeys = ["playlistId", "trackId"])
data class PlaylistTrackEntity(
    val playlistId: Long,
    val trackId: String,
    val title: String,
    val artist: String,
    val album: String?,
    val durationSec: Long,
    val thumbnailUrl: String,
    val sourceUrl: String,
    val extractor: String,
    val addedAtMs: Long = System.currentTimeMillis(),
    val positionIndex: Int = 0,
) {
    /**
     * localPath is not kept in the entry, so the caller supplies it; without one the Track has
     * none.
     */
    fun toTrack(localPath: String? = null) = Track(
        id = trackId,
        title = title,
        artist = artist,
        album = album,
        durationSec = durationSec,
        thumbnailUrl = thumbnailUrl,
        sourceUrl = sourceUrl,
        extractor = extractor,
        localFilePath = localPath,
    )
}
