/*
 * Adds a single lazy-list item showing a destructive-styled placeholder card that displays
 * browseState.homeError as its description, with a retry action that calls onRetryHome.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline

import com.solvitec.player.ui.BrowseUiState
import com.solvitec.player.ui.components.StatePlaceholderCard

internal fun LazyListScope.homeErrorItem(
    browseState: BrowseUiState,
    onRetryHome: () -> Unit,
) {
    item {
        // The description comes straight from homeError, so whatever text the state holds is
        // shown.
        StatePlaceholderCard(
            icon = Icons.Rounded.ErrorOutline,
            title = "unable to load home",
            message = browseState.homeError,
            actionLabel = "retry",
            onAction = onRetryHome,
            isDestructive = true,
        )
    }
}
