/*
 * Stores a played track's metadata, when it was played and a play count starting at 1, and
 * rebuilds a Track from it.
 */
package com.solvitec.player.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.solvitec.player.model.Track

@Entity(tableName = "history_tracks")
data class HistoryTrackEntity(
    @PrimaryKey val id: String,
    val title: String,
    val artist: String,
    val album: String?,
    val durationSec: Long,
    val thumbnailUrl: String,
    val sourceUrl: String,
    val extractor: String,
    val viewCount: Long,
    val isVerifiedArtist: Boolean,
    val playedAtMs: Long = System.currentTimeMillis(),
    val playCount: Int = 1
) {
    /**
     * No local file path is stored, so the caller passes one in; the default null gives a Track
     * without a local file.
     */
    fun toTrack(localPath: String? = null): Track = Track(
        id = id,
        title = title,
        artist = artist,
        album = album,
        durationSec = durationSec,
        thumbnailUrl = thumbnailUrl,
        sourceUrl = sourceUrl,
        extractor = extractor,
        viewCount = viewCount,
        isVerifiedArtist = isVerifiedArtist,
        localFilePath = localPath
    )
}
