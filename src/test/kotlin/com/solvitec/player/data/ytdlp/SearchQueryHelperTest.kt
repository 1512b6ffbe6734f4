/*
 * Checks two SearchQueryHelper rules: cleaning raw suggestions against the typed query, and
 * deriving looser phonetic spellings of a query.
 */
package com.solvitec.player.data.ytdlp

import com.solvitec.player.data.ytdlp.SearchQueryHelper.filterCleanSuggestions
import com.solvitec.player.data.ytdlp.SearchQueryHelper.phoneticFallbacks
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules behind the search tab's suggestions and corrected queries. */
class SearchQueryHelperTest {
    @Test fun suggestionsLoseBlanksTheQueryItselfNoiseAndCaseDuplicates() {
        val raw = listOf(" ", "Kesariya", " Kesariya Song ", "kesariya song", "kesariya karaoke", "kesariya 8d audio", "kesariya lofi")
        // The query is trimmed first, so the blank and the bare query go, "kesariya song" repeats
        // "Kesariya Song" ignoring case, so the first-seen casing stays, and karaoke and 8d audio
        // are dropped.
        assertEquals(listOf("Kesariya Song", "kesariya lofi"), filterCleanSuggestions(raw, " kesariya"))
        // Noise the query itself asks for stays.
        assertEquals(listOf("kesariya karaoke"), filterCleanSuggestions(listOf("kesariya karaoke"), "kesariya karaoke version"))
    }

    @Test fun fallbacksCollapseDoubledLettersThenDropAspiratesAndSkipShortOrUnchangedQueries() {
        assertEquals(listOf("dalat"), phoneticFallbacks("Daalat"))
        // Trimmed and collapsed to "bhai", then stripped of its h, so both steps appear in order.
        assertEquals(listOf("bhai", "bai"), phoneticFallbacks(" bhaai  "))
        assertEquals(listOf("bai"), phoneticFallbacks("bhai"))
        assertEquals(emptyList<String>(), phoneticFallbacks("lofi"))
        assertEquals(emptyList<String>(), phoneticFallbacks("aa"))
    }
}
