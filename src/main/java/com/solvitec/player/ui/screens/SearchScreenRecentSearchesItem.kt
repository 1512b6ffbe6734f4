/*
 * Renders the recent-search history as a heading above a horizontal row of pill chips. Tapping a
 * chip passes its text to onSubmitSearch, and the chip's close button passes the same text to
 * onRemoveRecentSearch. The composable holds no state of its own and only reads
 * browseState.recentSearches, so the chips change only when the caller supplies a new
 * BrowseUiState.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.solvitec.player.ui.BrowseUiState
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass

@Composable
internal fun RecentSearches(
    browseState: BrowseUiState,
    onSubmitSearch: (String) -> Unit,
    onRemoveRecentSearch: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .padding(horizontal = AuraSpacing.md),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The heading is always shown, so an empty recentSearches list still leaves the title and
        // spacing on screen.
        Text(
            text = "recent searches",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineMedium
        )
        Spacer(modifier = Modifier.height(AuraSpacing.sm))
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(AuraSpacing.xs)
        ) {
            // Chips appear in list order. In the Row modifier chain, clickable comes before
            // padding, so the padded area is part of the tap target, and the pill glass background
            // covers it too.
            items(
                items = browseState.recentSearches
            ) { recentSearch ->
                Row(
                    modifier = Modifier
                        .defaultMinSize(minHeight = AuraSizes.minTouchTarget)
                        .madGlass(AuraRadii.pill, true)
                        .clickable { onSubmitSearch(recentSearch) }
                        .padding(start = AuraSpacing.sm, end = AuraSpacing.xxs),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Rounded.History,
                        contentDescription = null,
                        modifier = Modifier.size(AuraSizes.iconSm),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(modifier = Modifier.width(AuraSpacing.xs))
                    // Only the displayed text is lowercased. Both callbacks get the original
                    // string, so "Jazz" shows as "jazz" but is submitted and removed as "Jazz".
                    Text(
                        text = recentSearch.lowercase(),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The button has its own click handler inside the clickable chip. A tap on it
                    // reaches the innermost clickable and removes the entry without also
                    // submitting the search.
                    IconButton(
                        onClick = { onRemoveRecentSearch(recentSearch) },
                        modifier = Modifier.size(AuraSizes.minTouchTarget)
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Close,
                            contentDescription = "Remove recent search",
                            modifier = Modifier.size(AuraSizes.iconSm),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
    // This spacer sits outside the Column, so it is placed by whatever layout calls this
    // composable, not inside the padded column.
    Spacer(modifier = Modifier.height(AuraSpacing.lg))
}
