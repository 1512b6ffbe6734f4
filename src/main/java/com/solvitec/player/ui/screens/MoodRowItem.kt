/*
 * Renders mood chips inside a lazy list item, marking as selected the chip whose id equals the
 * browse state's selected mood id. Each click handler is an object that holds the callback and its
 * mood. It is remembered per callback and mood pair, so recomposing with the same inputs reuses
 * the same handler. Both handler classes pass their own mood to onSelectMood, so tapping a chip
 * that is already selected selects it again.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.solvitec.player.model.MoodCategory
import com.solvitec.player.ui.BrowseUiState
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass
import com.solvitec.player.ui.theme.neonFill

/**
 * One horizontally scrolling strip of mood chips, followed by a spacer.
 * The selected chip gets a neon fill, the others a glass background.
 */
@Composable
internal fun LazyItemScope.MoodRowItem(
    moods: List<MoodCategory>,
    browseState: BrowseUiState,
    onSelectMood: (MoodCategory) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = AuraSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(AuraSpacing.xs),
    ) {
        // The key is the mood id, so each chip's item state stays with its mood when the list
        // reorders. Lazy lists require unique keys, so two moods with the same id would break the
        // row.
        items(moods, key = { it.id }) { mood ->
            val selected = browseState.selectedMoodId == mood.id
            val chipModifier = if (selected) {
                // Each branch has its own remember call, so when a chip changes between selected
                // and unselected, a new handler is built.
                val onClick = remember(onSelectMood, mood) {
                    SelectedChipAction(
                        onSelectMood = onSelectMood,
                        mood = mood,
                    )
                }
                // The clip comes before neonFill and clickable, so the fill and the press
                // indication both stay inside the pill shape.
                Modifier
                    .defaultMinSize(minHeight = AuraSizes.minTouchTarget)
                    .clip(AuraRadii.pill)
                    .neonFill()
                    .clickable(onClick = onClick)
            } else {
                val onClick = remember(onSelectMood, mood) {
                    UnselectedChipAction(
                        onSelectMood = onSelectMood,
                        mood = mood,
                    )
                }
                // defaultMinSize keeps every chip at least the minimum touch-target height, even
                // for short titles.
                Modifier
                    .defaultMinSize(minHeight = AuraSizes.minTouchTarget)
                    .madGlass(AuraRadii.pill)
                    .clickable(onClick = onClick)
            }
            // The padding comes after the background and clickable modifiers, so the horizontal
            // inset is inside the chip and counts as tap area.
            Box(
                modifier = chipModifier.padding(horizontal = AuraSpacing.md),
                contentAlignment = Alignment.Center,
            ) {
                // The title is lowercased only for display. Selection compares ids, never titles.
                Text(
                    text = mood.title.lowercase(),
                    style = MaterialTheme.typography.labelLarge,
                    color = if (selected) {
                        MaterialTheme.colorScheme.onPrimary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                )
            }
        }
    }
    // The spacer belongs to the same lazy item, so it always follows the row.
    Spacer(Modifier.height(AuraSpacing.lg))
}

/**
 * Holds one mood and the selection callback, and calling it passes that mood to the callback.
 */
private class SelectedChipAction(
    private val onSelectMood: (MoodCategory) -> Unit,
    private val mood: MoodCategory,
) : () -> Unit {
    override fun invoke() {
        onSelectMood(mood)
    }
}

private class UnselectedChipAction(
    private val onSelectMood: (MoodCategory) -> Unit,
    private val mood: MoodCategory,
) : () -> Unit {
    override fun invoke() {
        onSelectMood(mood)
    }
}
