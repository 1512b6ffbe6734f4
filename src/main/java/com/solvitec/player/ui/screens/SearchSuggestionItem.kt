/*
 * renders the current search suggestions as a single glass card inside a lazy list item, one
 * tappable row per suggestion. A tap clears focus, then passes that suggestion to onSubmitSearch
 * as the query. Dividers separate the rows, and a small gap follows the card. It needs a
 * LazyItemScope receiver, so it is called from inside a lazy list item.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NorthWest
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.style.TextOverflow

import com.solvitec.player.ui.BrowseUiState
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass

import java.util.Locale

@Composable
internal fun LazyItemScope.SearchSuggestions(
    browseState: BrowseUiState,
    focusManager: FocusManager,
    onSubmitSearch: (String?) -> Unit,
) {
    // the card fills the width, is inset by the md spacing on both sides and takes the
    // madGlass look with the card radius.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth().padding(horizontal = AuraSpacing.md).madGlass(AuraRadii.card, true)) {
        // an empty suggestion list still draws the empty card and the spacer below it. Each
        // row is at least the minimum touch target tall, and it clears focus before submitting
        // so the search field is no longer focused when the query runs.
        browseState.searchSuggestions.forEachIndexed { index, suggestion ->
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = AuraSizes.minTouchTarget)
                        .clickable { focusManager.clearFocus(); onSubmitSearch(suggestion) }
                        .padding(horizontal = AuraSpacing.md, vertical = AuraSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // decorative icon with a null contentDescription, so accessibility services
                // read only the suggestion text.
                Icon(
                    Icons.Rounded.Search,
                    contentDescription = null,
                    modifier = Modifier.size(AuraSizes.iconSm),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(AuraSpacing.sm))
                // only the shown text is lowercased, and Locale.ROOT keeps that independent of
                // the device locale. The unchanged suggestion is what gets submitted.
                // weight(1f) gives the text all leftover width, which pushes the trailing icon
                // to the row's end. Long text is cut to one line with an ellipsis.
                Text(
                    text = suggestion.lowercase(Locale.ROOT),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // trailing arrow, also decorative.
                Icon(
                    Icons.Rounded.NorthWest,
                    contentDescription = null,
                    modifier = Modifier.size(AuraSizes.iconSm),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // draws dividers only between rows. With three suggestions lastIndex is 2, so
            // dividers follow index 0 and 1 but not the last row.
            if (index < browseState.searchSuggestions.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = AuraSpacing.md),
                    thickness = AuraSizes.dividerThickness,
                    color = MaterialTheme.colorScheme.outline,
                )
            }
        }
    }
    // sits outside the card, adding an sm gap below it within the same list item.
    Spacer(Modifier.height(AuraSpacing.sm))
}
