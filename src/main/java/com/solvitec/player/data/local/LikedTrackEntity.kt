/*
 * Stores a liked track's metadata with the time it was liked. fromTrack snapshots a Track when it
 * is liked, and toTrack rebuilds one for playback.
 */
package com.solvitec.player.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.solvitec.player.model.Track

@Entity(tableName = "liked_tracks")
data class LikedTrackEntity(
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
    val likedAtMs: Long = System.currentTimeMillis()
) {
    /**
     * The local file path is not stored, so the caller supplies it; the default null gives a Track
     * with no local file.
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

    companion object {
        // Saves the track's high-resolution thumbnail and resolved web URL rather than other forms
        // of those fields; likedAtMs defaults to the time this runs.
        fun fromTrack(track: Track): LikedTrackEntity = LikedTrackEntity(
            id = track.id,
            title = track.title,
            artist = track.artist,
            album = track.album,
            durationSec = track.durationSec,
            thumbnailUrl = track.highResThumbnail,
            sourceUrl = track.resolvedWebUrl,
            extractor = track.extractor,
            viewCount = track.viewCount,
            isVerifiedArtist = track.isVerifiedArtist
        )
    }
}
