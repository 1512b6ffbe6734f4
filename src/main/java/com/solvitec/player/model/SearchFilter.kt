/*
 * Search filters, each pairing a display label with a query prefix and suffix. SONGS and
 * OFFICIAL_AUDIO differ only in label and suffix.
 */
package com.solvitec.player.model

enum class SearchFilter(
    val label: String,
    val queryPrefix: String,
    val querySuffix: String,
) {
    SONGS("Top", "ytsearch18:", ""),
    OFFICIAL_AUDIO("Audio", "ytsearch18:", " official audio"),
    REMIX_SLOWED("Remixes", "ytsearch16:", " remix slowed"),
    LIVE_PERFORMANCES("Live", "ytsearch15:", " live acoustic"),
}
