/*
 * Searches for tracks with a ladder of looser and looser queries, stopping at the first one that
 * returns anything. URLs skip search entirely. Otherwise the filtered query runs first, then "
 * song" variants, plain ytsearch18, up to two cleaned suggestions, and finally phonetic fallbacks.
 * Non-empty outcomes are cached, and correctedQuery records any substitute query that produced
 * them.
 */
package com.solvitec.player.data.ytdlp

import com.solvitec.player.model.SearchFilter
import com.solvitec.player.model.Track

internal suspend fun searchTracksSmartWork(
    rawQuery: String,
    engine: YtDlpEngine,
    filter: SearchFilter,
    forceRefresh: Boolean,
): SearchOutcome = with(engine) {
    val query = rawQuery.trim()
    // Returns before initialization or caching.
    if (query.isBlank()) return SearchOutcome(emptyList())
    // URL results bypass the cache and all retries.
    if (query.startsWith("http://") || query.startsWith("https://")) {
        return SearchOutcome(extractUrlOrPlaylist(query).tracks)
    }
    // Lowercased, so a filter named X with "Hello" or "hello" shares the key "X:hello".
    val cacheKey = "${filter.name}:${query.lowercase()}"
    if (!forceRefresh) {
        // Cached empty outcomes are ignored, so an earlier miss is searched again.
        searchCache[cacheKey]?.takeIf { it.tracks.isNotEmpty() }?.let { return it }
    }
    ensureInitialized()

    suspend fun search(searchText: String): List<Track> =
        executeSearchTarget(
            "${filter.queryPrefix}$searchText${filter.querySuffix}",
        )

    var tracks = search(query)
    // This retry keeps the prefix but drops the filter's suffix, and it is skipped when the query
    // already hints at music.
    if (tracks.isEmpty() && !SearchQueryHelper.hasMusicHint(query)) {
        tracks = executeSearchTarget("${filter.queryPrefix}$query song")
    }
    // Plain ytsearch retries only apply when the filter adds a suffix.
    if (tracks.isEmpty() && filter.querySuffix.isNotBlank()) {
        tracks = executeSearchTarget("ytsearch18:$query")
        if (tracks.isEmpty() && !SearchQueryHelper.hasMusicHint(query)) {
            tracks = executeSearchTarget("ytsearch18:$query song")
        }
    }

    // Stays null when the original query itself matched.
    var correctedQuery: String? = null
    if (tracks.isEmpty()) {
        val suggestions = SearchQueryHelper.filterCleanSuggestions(
            fetchSearchSuggestionsRaw(query),
            query,
        )
        // Suggestions are filtered against the original query, and only the first two are tried.
        for (suggestion in suggestions.take(2)) {
            var suggestionTracks = search(suggestion)
            if (suggestionTracks.isEmpty() && !SearchQueryHelper.hasMusicHint(suggestion)) {
                suggestionTracks = executeSearchTarget("ytsearch18:$suggestion song")
            }
            if (suggestionTracks.isNotEmpty()) {
                tracks = suggestionTracks
                correctedQuery = suggestion
                break
            }
        }
    }

    if (tracks.isEmpty()) {
        // Each fallback is tried with " song". If that finds nothing, the fallback's first clean
        // suggestion is tried, and searchQuery records which string succeeded.
        for (fallback in SearchQueryHelper.phoneticFallbacks(query)) {
            var searchQuery = fallback
            var fallbackTracks = executeSearchTarget("ytsearch18:$fallback song")
            if (fallbackTracks.isEmpty()) {
                val suggestion = fetchSearchSuggestionsRaw(fallback)
                    .let { SearchQueryHelper.filterCleanSuggestions(it, query) }
                    .firstOrNull()
                if (suggestion != null) {
                    searchQuery = suggestion
                    fallbackTracks = executeSearchTarget("ytsearch18:$suggestion song")
                }
            }
            if (fallbackTracks.isNotEmpty()) {
                tracks = fallbackTracks
                correctedQuery = searchQuery
                break
            }
        }
    }

    // A total miss returns an empty list uncached, so the next call runs the whole ladder again.
    return SearchOutcome(tracks, correctedQuery).also {
        if (tracks.isNotEmpty()) searchCache[cacheKey] = it
    }
}
