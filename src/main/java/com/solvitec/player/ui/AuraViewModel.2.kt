/*
 * Builds a fixed starter set of home-screen content entirely in memory, with no network, storage
 * or shared state. One function creates two lists of Track values and wraps each in a HomeShelf,
 * returning both in a list. Every track is marked remote and points at a hosted video page and
 * thumbnail, so playback and artwork depend on whatever later resolves those URLs.
 */
package com.solvitec.player.ui

import com.solvitec.player.model.HomeShelf
import com.solvitec.player.model.Track

/**
 * Builds new Track and HomeShelf objects on every call rather than caching them, so callers may
 * hold or compare results without affecting later calls. Being internal, it is reachable only
 * inside this module.
 */
internal fun starterHomeShelves(): List<HomeShelf> {
    // Each duration is written as minutes times sixty plus seconds, for example 3L * 60L + 34L
    // gives 214, and the first entry's 200L + 4L gives 204, which is 3:24. The id string is copied
    // by hand into both thumbnailUrl and streamUrl, because nothing derives the URLs from the id,
    // so changing one means editing all three. One entry has a null album, so consumers must
    // handle a missing album.
    val trendingGlobal = listOf(
        Track(
            id = "fHI8X4OXluQ",
            name = "Blinding Lights",
            artists = "The Weeknd",
            album = "After Hours",
            durationSeconds = 200L + 4L,
            thumbnailUrl = "https://i.ytimg.com/vi/fHI8X4OXluQ/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=fHI8X4OXluQ",
            isRemote = true
        ),
        Track(
            id = "5uEUPOCNazY",
            name = "Sawaal",
            artists = "Abhijeet Srivastava",
            album = null,
            durationSeconds = 3L * 60L + 34L,
            thumbnailUrl = "https://i.ytimg.com/vi/5uEUPOCNazY/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=5uEUPOCNazY",
            isRemote = true
        ),
        Track(
            id = "1ekZEVeXwek",
            name = "Into You",
            artists = "Ariana Grande",
            album = "Dangerous Woman",
            durationSeconds = 4L * 60L + 15L,
            thumbnailUrl = "https://i.ytimg.com/vi/1ekZEVeXwek/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=1ekZEVeXwek",
            isRemote = true
        ),
        Track(
            id = "Rif-RTvmmss",
            name = "Starboy (feat. Daft Punk)",
            artists = "The Weeknd",
            album = "Starboy",
            durationSeconds = 3L * 60L + 51L,
            thumbnailUrl = "https://i.ytimg.com/vi/Rif-RTvmmss/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=Rif-RTvmmss",
            isRemote = true
        ),
        Track(
            id = "TUVcZfQe-Kw",
            name = "Levitating",
            artists = "Dua Lipa",
            album = "Future Nostalgia",
            durationSeconds = 3L * 60L + 23L,
            thumbnailUrl = "https://i.ytimg.com/vi/TUVcZfQe-Kw/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=TUVcZfQe-Kw",
            isRemote = true
        ),
        Track(
            id = "ApXoWvfEYVU",
            name = "Sunflower",
            artists = "Post Malone & Swae Lee",
            album = "Spider-Verse",
            durationSeconds = 2L * 60L + 42L,
            thumbnailUrl = "https://i.ytimg.com/vi/ApXoWvfEYVU/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=ApXoWvfEYVU",
            isRemote = true
        ),
        Track(
            id = "ygTZZpVkmKg",
            name = "After Hours",
            artists = "The Weeknd",
            album = "After Hours",
            durationSeconds = 6L * 60L + 2L,
            thumbnailUrl = "https://i.ytimg.com/vi/ygTZZpVkmKg/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=ygTZZpVkmKg",
            isRemote = true
        )
    )

    // Follows the same pattern as the first list with five entries, and 4L * 60L + 0L shows a
    // whole-minute track coming out as 240 seconds.
    val lateNight = listOf(
        Track(
            id = "dX3k_QDnzHE",
            name = "Midnight City",
            artists = "M83",
            album = "Hurry Up, We're Dreaming",
            durationSeconds = 4L * 60L + 4L,
            thumbnailUrl = "https://i.ytimg.com/vi/dX3k_QDnzHE/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=dX3k_QDnzHE",
            isRemote = true
        ),
        Track(
            id = "FGBhQbmPwH8",
            name = "One More Time",
            artists = "Daft Punk",
            album = "Discovery",
            durationSeconds = 5L * 60L + 21L,
            thumbnailUrl = "https://i.ytimg.com/vi/FGBhQbmPwH8/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=FGBhQbmPwH8",
            isRemote = true
        ),
        Track(
            id = "JGwWNGJdvx8",
            name = "Shape of You",
            artists = "Ed Sheeran",
            album = "Divide",
            durationSeconds = 4L * 60L + 23L,
            thumbnailUrl = "https://i.ytimg.com/vi/JGwWNGJdvx8/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=JGwWNGJdvx8",
            isRemote = true
        ),
        Track(
            id = "eVTXPUF4Oz4",
            name = "In The End",
            artists = "Linkin Park",
            album = "Hybrid Theory",
            durationSeconds = 3L * 60L + 37L,
            thumbnailUrl = "https://i.ytimg.com/vi/eVTXPUF4Oz4/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=eVTXPUF4Oz4",
            isRemote = true
        ),
        Track(
            id = "syFZfO_wfMQ",
            name = "Night Changes",
            artists = "One Direction",
            album = "Four",
            durationSeconds = 4L * 60L + 0L,
            thumbnailUrl = "https://i.ytimg.com/vi/syFZfO_wfMQ/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=syFZfO_wfMQ",
            isRemote = true
        )
    )

    // HomeShelf arguments are passed by position, so their order must match the constructor's
    // parameters. The shelves come out in this listed order, the seven-track list first and the
    // five-track list second.
    val shelves = listOf(
        HomeShelf("trending_global", "Trending now", "Popular picks right now", trendingGlobal),
        HomeShelf("late_night_aura", "Late night listening", "Warm atmospheric vibes", lateNight)
    )

    // Returns the read-only list from listOf as it is, so a caller that wants to reorder or extend
    // the shelves has to copy it first.
    return shelves
}
