/*
 * Holds the browse screen's home shelves, mood browsing, search, URL extraction and download state
 * together in one immutable value. The defaults give a usable first state: the "all" mood, shelves
 * from starterHomeShelves, the songs search filter and M4A downloads. A consumer can therefore
 * render before any load has finished.
 */
package com.solvitec.player.ui

import com.solvitec.player.model.ActiveDownload
import com.solvitec.player.model.DownloadAudioFormat
import com.solvitec.player.model.HomeShelf
import com.solvitec.player.model.SearchFilter
import com.solvitec.player.model.Track

/**
 * Home, mood and search each pair a loading flag with a nullable error string. Because it is a
 * data class, copy can change one field and keep the rest. A duplicate ID added to
 * pendingDeleteDownloadIds collapses into the set.
 */
data class BrowseUiState(
    val selectedMoodId: String = "all",
    val homeShelves: List<HomeShelf> = starterHomeShelves(),
    val moodTracks: List<Track> = emptyList(),
    val isRefreshingHome: Boolean = false,
    val isLoadingMood: Boolean = false,
    val isOffline: Boolean = false,
    val homeError: String? = null,
    val moodError: String? = null,
    val searchQuery: String = "",
    val searchFilter: SearchFilter = SearchFilter.SONGS,
    val searchSuggestions: List<String> = emptyList(),
    val searchResults: List<Track> = emptyList(),
    val searchCorrectedQuery: String? = null,
    val hasSearched: Boolean = false,
    val isSearching: Boolean = false,
    val searchError: String? = null,
    val recentSearches: List<String> = emptyList(),
    val urlExtractorInput: String = "",
    val isExtractingUrl: Boolean = false,
    val extractedUrlTitle: String? = null,
    val extractedUrlTracks: List<Track> = emptyList(),
    val activeDownloads: List<ActiveDownload> = emptyList(),
    val pendingDeleteDownloadIds: Set<String> = emptySet(),
    val preferredDownloadFormat: DownloadAudioFormat = DownloadAudioFormat.M4A,
    val sponsorBlockRemoveOnDownload: Boolean = false,
)
