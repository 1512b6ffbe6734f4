/*
 * Mood entry that carries a search query, with artwork URL empty by default.
 */
package com.solvitec.player.model

data class MoodCategory(
    val id: String,
    val title: String,
    val query: String,
    val artworkUrl: String = ""
)
