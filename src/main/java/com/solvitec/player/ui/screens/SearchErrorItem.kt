/*
 * shows the search error from browse state in a placeholder card with a "try again" action. The
 * action calls onSubmitSearch with null rather than a query string.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.runtime.Composable

import com.solvitec.player.ui.BrowseUiState
import com.solvitec.player.ui.components.StatePlaceholderCard

@Composable
internal fun LazyItemScope.SearchErrorRow(
    browseState: BrowseUiState,
    onSubmitSearch: (String?) -> Unit,
) {
    // the body is the error text held in browse state, shown as is.
    StatePlaceholderCard(
        icon = Icons.Rounded.ErrorOutline,
        title = "search couldn't complete",
        message = browseState.searchError,
        actionLabel = "try again",
        // a null query retries the last search
        onAction = { onSubmitSearch(null) },
        isDestructive = true,
    )
}
