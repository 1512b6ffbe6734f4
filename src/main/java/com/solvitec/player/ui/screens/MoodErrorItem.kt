/*
 * Shows an error card with the browse state's mood error as its message. Its retry action selects
 * the active mood again.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solvitec.player.model.MoodCategory
import com.solvitec.player.ui.BrowseUiState
import com.solvitec.player.ui.components.StatePlaceholderCard

@Composable
internal fun LazyItemScope.MoodErrorItem(
    browseState: BrowseUiState,
    activeMood: MoodCategory?,
    onSelectMood: (MoodCategory) -> Unit,
) {
    // The retry lambda is remembered per active mood and callback pair, so the card receives a new
    // action only when one of them changes.
    StatePlaceholderCard(
        icon = Icons.Rounded.ErrorOutline,
        title = "couldn't load mix",
        message = browseState.moodError,
        actionLabel = "try again",
        onAction = remember(activeMood, onSelectMood) {
            {
                // Retry does nothing when no mood is active.
                if (activeMood != null) {
                    onSelectMood(activeMood)
                }
            }
        },
        isDestructive = true,
    )
}
