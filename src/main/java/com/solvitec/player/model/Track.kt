/*
 * One playable song as the whole app passes it around: search results, queue, history, likes,
 * playlists, downloads and shared mixes. Serializable for the cached home shelves and mix links.
 */
package com.solvitec.player.model

import kotlinx.serialization.Serializable

@Serializable
data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val durationSec: Long = 0L,
    val thumbnailUrl: String = "",
    /** The video page the track came from. */
    val sourceUrl: String = "",
    val extractor: String = "Youtube",
    val viewCount: Long = 0L,
    val isVerifiedArtist: Boolean = false,
    /** Set when the track is downloaded; playback then uses the file. */
    val localFilePath: String? = null,
    val isRemote: Boolean = localFilePath == null,
    /** A stream or page URL known ahead of resolving; kept last (Listening drops it). */
    val streamUrl: String? = null,
) {
    /** The stored thumbnail, or one built from an 11-character video id. */
    val highResThumbnail: String
        get() = thumbnailUrl.ifBlank { if (id.length == 11) "https://i.ytimg.com/vi/$id/hq720.jpg" else "" }

    /** The page to open or re-resolve: the source URL when it is a web link, else the watch page. */
    val resolvedWebUrl: String
        get() = when {
            sourceUrl.startsWith("http") -> sourceUrl
            streamUrl?.startsWith("http") == true && "watch?v=" in streamUrl -> streamUrl
            id.length == 11 -> "https://www.youtube.com/watch?v=$id"
            else -> sourceUrl
        }

    val displayTitle: String get() = TitleSanitizer.cleanTitle(title)
    val displayArtist: String get() = TitleSanitizer.cleanArtist(artist)

    companion object {
        /** 125 -> "2:05", 3725 -> "1:02:05"; below zero counts as zero. */
        fun formatSeconds(seconds: Long): String {
            val s = seconds.coerceAtLeast(0L)
            return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60)
            else "%d:%02d".format(s / 60, s % 60)
        }
    }
}
