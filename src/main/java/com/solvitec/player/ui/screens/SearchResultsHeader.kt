/*
 * Draws the header row above the search results in a lazy list. On the left is a lowercased song
 * count; on the right is a glass "play all" pill. Both read the same `browseState.searchResults`
 * list. Tapping the pill passes the first result and the full list to `onPlayTrack`, so playback
 * starts at the top with every result queued. Neither composable keeps state of its own.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import com.solvitec.player.R
import com.solvitec.player.model.Track
import com.solvitec.player.ui.BrowseUiState
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass

@Composable
internal fun LazyItemScope.SearchResultsHeader(
    browseState: BrowseUiState,
    onPlayTrack: (Track, List<Track>) -> Unit,
) {
    // The row spans the full width so the count's weight can push the play-all pill to the
    // trailing edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AuraSpacing.md, vertical = AuraSpacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The size is passed twice: first to choose the plural form, then as the format argument.
        // For example, 1 result picks the singular form and 12 picks the plural form with 12
        // filled in. The result is then lowercased to match the other header text.
        Text(
            text = pluralStringResource(R.plurals.song_count, browseState.searchResults.size, browseState.searchResults.size).lowercase(),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        // The minimum height keeps the pill at touch-target size even though the icon and label
        // are smaller. The click lambda is remembered with `onPlayTrack` and `browseState` as
        // keys. It is rebuilt only when one of them changes, so it always reads the current
        // results list.
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = AuraSizes.minTouchTarget)
                .madGlass(AuraRadii.pill)
                .clickable(
                    onClick = remember(onPlayTrack, browseState) {
                        { onPlayTrack(browseState.searchResults.first(), browseState.searchResults) }
                    },
                )
                .padding(horizontal = AuraSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the "play all" label next to it already
            // names the action.
            Icon(
                imageVector = Icons.Rounded.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(AuraSizes.iconSm),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(modifier = Modifier.width(AuraSpacing.xxs))
            Text(
                text = "play all",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
