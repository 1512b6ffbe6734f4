/*
 * Draws a horizontally scrolling row of filter chips, one for each SearchFilter entry, and
 * highlights the chip equal to browseState.searchFilter. Tapping a chip passes its filter to
 * onSelectFilter. SearchScreenChipRow holds the state and callback, and when it is invoked with a
 * LazyItemScope it hands them to SearchFilterRow, which draws the row and then a small
 * spacer. Nothing here stores the selection, so the highlight only moves once the caller supplies
 * a new BrowseUiState.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.solvitec.player.model.SearchFilter
import com.solvitec.player.ui.BrowseUiState
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass
import com.solvitec.player.ui.theme.neonFill

/**
 * Keeps the state and callback together so that a lazy list item can draw the row by invoking this
 * instance with its scope.
 */
internal class SearchScreenChipRow(
    private val browseState: BrowseUiState,
    private val onSelectFilter: (SearchFilter) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            SearchFilterRow(
                browseState,
                onSelectFilter,
            )
        }
    }
}

@Composable
internal fun SearchFilterRow(
    browseState: BrowseUiState,
    onSelectFilter: (SearchFilter) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = AuraSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(AuraSpacing.xs),
    ) {
        // Chips appear in SearchFilter declaration order, and the equality check means at most one
        // chip is marked selected.
        items(SearchFilter.entries) { filter ->
            val selected = browseState.searchFilter == filter
            // The selected chip gets the neon fill, the others the glass look.
            val base = if (selected) {
                // The minimum height keeps chips tall enough to tap despite their small text, and
                // clipping before neonFill keeps the fill inside the pill shape.
                Modifier.defaultMinSize(minHeight = AuraSizes.minTouchTarget).clip(AuraRadii.pill).neonFill()
            } else {
                Modifier.defaultMinSize(minHeight = AuraSizes.minTouchTarget).madGlass(
                    shape = AuraRadii.pill,
                )
            }
            // Because clickable comes before padding, the padded area also counts as part of the
            // tap target.
            Box(
                modifier = base
                    .clickable { onSelectFilter(filter) }
                    .padding(horizontal = AuraSpacing.md),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    filter.label.lowercase(),
                    style = MaterialTheme.typography.labelLarge,
                    color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
    // This spacer sits outside the LazyRow, so it does not scroll and always separates the row
    // from the content below.
    Spacer(Modifier.height(AuraSpacing.sm))
}
