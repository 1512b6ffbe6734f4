/*
 * Returns suggestions for the trimmed query, trying it first, then each phonetic fallback in
 * order, stopping at the first non-empty list.
 */
package com.solvitec.player.data.ytdlp

internal suspend fun fetchSearchSuggestionsWork(query: String, engine: YtDlpEngine): List<String> = with(engine) {
    val clean = query.trim()
    // Queries shorter than two characters make no lookups.
    if (clean.length < 2) return emptyList()
    fetchSearchSuggestionsRaw(clean).takeIf { it.isNotEmpty() }?.let { return it }
    for (fallback in SearchQueryHelper.phoneticFallbacks(clean)) {
        fetchSearchSuggestionsRaw(fallback).takeIf { it.isNotEmpty() }?.let { return it }
    }
    return emptyList()
}
