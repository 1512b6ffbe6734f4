/*
 * Room row for a downloaded track: its metadata, local file path, format extension and size.
 * downloadedAtMs defaults to construction time and orders observeDownloads.
 */
package com.solvitec.player.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.solvitec.player.model.Track

@Entity(tableName = "downloaded_tracks")
data class DownloadedTrackEntity(
    @PrimaryKey val id: String,
    val title: String,
    val artist: String,
    val album: String?,
    val durationSec: Long,
    val thumbnailUrl: String,
    val sourceUrl: String,
    val extractor: String,
    val filePath: String,
    val formatExt: String,
    val fileSizeBytes: Long,
    val downloadedAtMs: Long = System.currentTimeMillis()
) {
    /**
     * Rebuilds a Track with filePath set; formatExt, fileSizeBytes and downloadedAtMs are not
     * carried over.
     */
    fun toTrack() = Track(
        id = id,
        title = title,
        artist = artist,
        album = album,
        durationSec = durationSec,
        thumbnailUrl = thumbnailUrl,
        sourceUrl = sourceUrl,
        extractor = extractor,
        localFilePath = filePath
    )
}
