/*
 * Holds lyrics as timed lines or as plain text. Timed lines alone decide isSynced, and the
 * defaults give an empty payload.
 */
package com.solvitec.player.model

data class LyricsPayload(
    val syncedLines: List<LyricLine> = emptyList(),
    val plainText: String = "",
    val source: String = "Synced"
) {
    val isSynced: Boolean
        get() = syncedLines.isNotEmpty()

    /**
     * Plain text made only of whitespace still counts as empty.
     */
    val isEmpty: Boolean
        get() = syncedLines.isEmpty() && plainText.isBlank()
}
