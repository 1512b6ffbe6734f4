/*
 * Each helper trims and lowercases its input before checking it, so callers may pass raw user
 * text. The helpers keep no state and use only the keyword list and regexes held in this object.
 */
package com.solvitec.player.data.ytdlp

/**
 * Pure, dependency-free query helpers: detects music-intent hints,
 * filters noisy search suggestions, and generates cheap phonetic/Hinglish
 * fallback spellings.
 */
object SearchQueryHelper {

    /**
     * Keywords match as substrings, so "status" also hits longer words that contain it. A keyword
     * that the query itself contains does not cause a drop.
     */
    private val noisyKeywords = listOf(
        "instrumental", "karaoke", "ringtone", "reaction", "piano",
        "guitar", "tutorial", "status", "shorts", "8d audio",
    )

    /** true if the query ends with a music-intent word ("song", "songs", "audio", "music", "lyrics"). */
    fun hasMusicHint(query: String): Boolean {
        val q = query.trim().lowercase()
        // Each suffix needs a leading space, so a bare "song" query returns false while "kesariya
        // song" returns true.
        return q.endsWith(" song") || q.endsWith(" songs") || q.endsWith(" audio") ||
            q.endsWith(" music") || q.endsWith(" lyrics")
    }

    /**
     * Drops blank suggestions, the query itself, and noisy suggestions
     * (instrumental, karaoke, ringtone, reaction, etc.) unless the user's own
     * query asked for them, then deduplicates case-insensitively.
     */
    fun filterCleanSuggestions(suggestions: List<String>, originalQuery: String): List<String> {
        val query = originalQuery.trim().lowercase()
        return suggestions
            .mapNotNull { suggestion ->
                val clean = suggestion.trim()
                val lower = clean.lowercase()
                when {
                    lower.isBlank() -> null
                    lower == query -> null
                    // Example: for query "kesariya", the suggestion "kesariya karaoke" is dropped,
                    // but for "kesariya karaoke version" it stays because the query mentions
                    // karaoke.
                    noisyKeywords.any { it in lower && it !in query } -> null
                    else -> clean
                }
            }
            .distinctBy { it.lowercase() }
    }

    /**
     * Cheap phonetic/Hinglish rewrites of the query, e.g. "daalat" -> "dalat".
     * Returns only distinct variants that differ from the normalized query.
     */
    fun phoneticFallbacks(query: String): List<String> {
        val q = query.trim().lowercase().replace(whitespaceRegex, " ")
        // Queries shorter than three characters, after trimming and collapsing runs of whitespace,
        // yield no fallbacks.
        if (q.length < 3) return emptyList()

        val variants = mutableListOf<String>()

        // collapse doubled letters: "daalat" -> "dalat"
        val collapsed = q.replace(repeatedLettersRegex, "$1")
        variants += collapsed

        // drop the "h" after aspirated consonants on the collapsed form: "bhai" -> "bai"
        variants += collapsed.replace(hinglishAspirateRegex, "$1")

        // Trace: "bhaai" collapses to "bhai", then loses the aspirate to become "bai". A query
        // with no doubled letters makes the collapsed form equal q, and this filter removes it.
        return variants.map { it.trim() }.filter { it.isNotBlank() && it != q }.distinct()
    }

    private val repeatedLettersRegex = Regex("([a-zA-Z])\\1+")
    private val hinglishAspirateRegex = Regex("([pkbdtg])h")
    private val whitespaceRegex = Regex("\\s+")
}
