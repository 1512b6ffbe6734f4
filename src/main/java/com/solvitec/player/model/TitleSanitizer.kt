/*
 * Strips emoji and common video-title noise from titles and artist names, and falls back to the
 * trimmed raw text when cleaning leaves nothing.
 */
package com.solvitec.player.model

object TitleSanitizer {
    /**
     * Replaced with a space rather than removed, so the words on either side stay apart.
     */
    private val emojiRegex = Regex("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{FE0F}\\x{200D}]")
    /**
     * Drops a bracket only when its whole content is a known marker: "Song (Official Video)"
     * becomes "Song", but "(Live)" survives.
     */
    private val bracketNoiseRegex = Regex(
        pattern = "\\s*[\\(\\[【「](?:official\\s*(?:music\\s*)?(?:video|audio|lyric\\s*video|visualizer|mv)|full\\s*(?:audio\\s*)?(?:video\\s*)?song|lyric\\s*video|lyrics?|audio\\s*only|audio|music\\s*video|hd|hq|4k(?:\\s*remaster)?|mv|remastered)[\\)\\]】」]",
        option = RegexOption.IGNORE_CASE,
    )
    /**
     * Anchored at the end, so it cuts one dash-, pipe- or bullet-led suffix, as in "Song -
     * Lyrics".
     */
    private val trailingNoiseRegex = Regex(
        pattern = "\\s*[-–|•]\\s*(?:official\\s*(?:music\\s*)?(?:video|audio|lyric\\s*video|visualizer)|full\\s*(?:video\\s*)?song|lyrical\\s*video|lyrics?|4k|hd)$",
        option = RegexOption.IGNORE_CASE,
    )
    private val inlineOfficialRegex = Regex(
        pattern = "\\s+(?:official\\s+(?:music\\s+)?(?:video|audio|mv)|full\\s+(?:video\\s+)?song)$",
        option = RegexOption.IGNORE_CASE,
    )

    fun cleanTitle(raw: String): String {
        var cleaned = raw
        cleaned = emojiRegex.replace(cleaned, " ")
        cleaned = bracketNoiseRegex.replace(cleaned, "")
        // Keeps the text before the first " | " unless it is under two characters, so "A | B"
        // stays whole.
        if (cleaned.contains(" | ")) {
            val beforePipe = cleaned.substringBefore(" | ").trim()
            if (beforePipe.length >= 2) cleaned = beforePipe
        }
        cleaned = trailingNoiseRegex.replace(cleaned, "")
        cleaned = inlineOfficialRegex.replace(cleaned, "")
        cleaned = cleaned.replace(Regex("\\s+"), " ").trim()
        return cleaned.ifBlank { raw.trim() }
    }

    fun cleanArtist(raw: String): String {
        var cleaned = raw
        cleaned = emojiRegex.replace(cleaned, " ")
        cleaned = cleaned.replace(" - Topic", "", ignoreCase = true)
        cleaned = cleaned.replace("VEVO", "", ignoreCase = true)
        // Plain substring removal, so "Official" inside a longer word is cut too.
        cleaned = cleaned.replace("Official", "", ignoreCase = true)
        cleaned = cleaned.replace(Regex("\\s+"), " ").trim()
        // A "<label> Records and <artist>" pair keeps only the artist
        if (cleaned.contains(" and ")) {
            val parts = cleaned.split(" and ").map { it.trim() }.filter { it.isNotBlank() }
            if (parts.size == 2 && parts[0].contains("Records", ignoreCase = true)) {
                cleaned = parts[1]
            }
        }
        // A blank result falls back to the raw text, then to "Artist".
        return cleaned.ifBlank { raw.trim().ifBlank { "Artist" } }
    }
}
