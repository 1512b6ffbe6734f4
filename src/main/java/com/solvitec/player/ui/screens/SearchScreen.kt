/*
 * Builds the search tab as one scrolling list whose rows follow the browse state. A search bar
 * header always comes first, then an optional offline banner, query and filter row, and
 * suggestions. After those comes exactly one body section, chosen in priority order: loading
 * placeholders, error, empty result, results, or else recent searches and moods. Every user action
 * goes up through the callbacks, so the screen holds no state of its own beyond the focus and
 * clipboard handles read from the composition.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalFocusManager
import com.solvitec.player.model.MoodCategory
import com.solvitec.player.model.SearchFilter
import com.solvitec.player.model.Track
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.BrowseUiState
import com.solvitec.player.ui.components.CoverArtwork
import com.solvitec.player.ui.components.StatePlaceholderCard
import com.solvitec.player.ui.components.StaticLoadingRow
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass

@Composable
fun SearchScreen(
    browseState: BrowseUiState,
    playerState: PlayerUiState,
    moods: List<MoodCategory>,
    downloadedIds: Set<String>,
    onQueryChange: (String) -> Unit,
    onSubmitSearch: (String?) -> Unit,
    onSelectFilter: (SearchFilter) -> Unit,
    onClearSearch: () -> Unit,
    onRemoveRecentSearch: (String) -> Unit,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onOpenTrackMenu: (Track) -> Unit,
    contentPadding: PaddingValues,
) {
    // Read once here and handed down, so the header and the suggestions share the same
    // composition-local focus manager.
    val focusManager = LocalFocusManager.current
    val clipboardManager = LocalClipboardManager.current

    // Only the top and bottom of the incoming padding are applied, each enlarged by a spacing
    // token; the horizontal insets are not applied.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding =
        PaddingValues(
            top = contentPadding.calculateTopPadding() + AuraSpacing.md,
            bottom = contentPadding.calculateBottomPadding() + AuraSpacing.lg,
        ),
    ) {
        item {
            SearchBarHeader(
                browseState = browseState,
                onClearSearch = onClearSearch,
                focusManager = focusManager,
                onSubmitSearch = onSubmitSearch,
                clipboardManager = clipboardManager,
                onQueryChange = onQueryChange,
            )
        }

        if (browseState.isOffline) {
            item {
                OfflineBanner(onSubmitSearch = onSubmitSearch)
            }
        }

        // The filter row stays visible after a search has run, even if the query text has since
        // been cleared.
        if (browseState.searchQuery.isNotBlank() || browseState.hasSearched) {
            item {
                SearchFilterRow(
                    browseState = browseState,
                    onSelectFilter = onSelectFilter,
                )
            }
        }

        if (browseState.searchSuggestions.isNotEmpty()) {
            item {
                SearchSuggestions(
                    browseState = browseState,
                    focusManager = focusManager,
                    onSubmitSearch = onSubmitSearch,
                )
            }
        }

        when {
            // The first true branch wins, so an active search hides any stale error or results;
            // for example, isSearching true with searchError set still shows placeholders.
            browseState.isSearching -> {
                // Seven fixed placeholder rows stand in for results while loading.
                items(7) {
                    SearchLoadingRow()
                }
            }

            browseState.searchError != null -> {
                item {
                    SearchErrorRow(
                        browseState = browseState,
                        onSubmitSearch = onSubmitSearch,
                    )
                }
            }

            // Requiring hasSearched means an empty result list before any search falls through to
            // the recent searches and moods instead.
            browseState.hasSearched && browseState.searchResults.isEmpty() -> {
                item {
                    SearchEmptyState()
                }
            }

            browseState.searchResults.isNotEmpty() -> {
                // The corrected query row appears only when the correction is non-null and not
                // blank.
                if (!browseState.searchCorrectedQuery.isNullOrBlank()) {
                    item {
                        CorrectedQueryRow(
                            browseState = browseState,
                        )
                    }
                }
                item {
                    SearchResultsHeader(
                        browseState = browseState,
                        onPlayTrack = onPlayTrack,
                    )
                }
                val searchResults = browseState.searchResults
                // Rows are keyed by track id so row state follows the track when the list changes;
                // LazyColumn requires these keys to be unique.
                items(
                    searchResults,
                    key = { it.id },
                ) { track ->
                    SearchResultRow(
                        track = track,
                        tracks = searchResults,
                        playerState = playerState,
                        downloadedIds = downloadedIds,
                        onPlayTrack = onPlayTrack,
                        onOpenTrackMenu = onOpenTrackMenu,
                    )
                }
            }

            else -> {
                // Recent searches are skipped when empty, while the mood grid below always shows
                // in this idle state.
                if (browseState.recentSearches.isNotEmpty()) {
                    item {
                        RecentSearches(
                            browseState = browseState,
                            onSubmitSearch = onSubmitSearch,
                            onRemoveRecentSearch = onRemoveRecentSearch,
                        )
                    }
                }

                item {
                    MoodGrid(moods = moods, onSubmitSearch = onSubmitSearch)
                }
            }
        }
    }
}

/** One placeholder row of the results list while a search runs. */
@Composable
internal fun SearchLoadingRow() = StaticLoadingRow()

/** A search that ran and found nothing. */
@Composable
internal fun SearchEmptyState() {
    StatePlaceholderCard(
        icon = Icons.Rounded.SearchOff,
        title = "nothing found",
        message = "try another filter or search for a song.",
    )
}

/**
 * The moods as tiles, two a row; a tile searches its mood's query. The "all" mood has no query,
 * so it gets no tile.
 */
@Composable
internal fun MoodGrid(moods: List<MoodCategory>, onSubmitSearch: (String?) -> Unit) {
    Column(
        modifier = Modifier.padding(horizontal = AuraSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AuraSpacing.xs),
    ) {
        Text(
            text = "browse moods",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineMedium,
        )
        moods.filter { it.query.isNotBlank() }.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(AuraSpacing.xs)) {
                row.forEach { mood ->
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .madGlass(AuraRadii.card)
                            .clickable { onSubmitSearch(mood.query) }
                            .padding(AuraSpacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CoverArtwork(mood.artworkUrl, Modifier.size(AuraSizes.genreTileArtwork))
                        Spacer(Modifier.width(AuraSpacing.sm))
                        Text(
                            text = mood.title.lowercase(),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
