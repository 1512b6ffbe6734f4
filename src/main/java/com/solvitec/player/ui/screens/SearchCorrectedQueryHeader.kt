/*
 * Renders one pill-shaped glass row in a lazy list that tells the user which corrected query the
 * shown results came from. The query is lowercased and quoted.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.solvitec.player.ui.BrowseUiState
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass

@Composable
internal fun LazyItemScope.CorrectedQueryRow(
    browseState: BrowseUiState,
) {
    // Padding is applied before the glass background as an outer margin and again after it as
    // inner spacing. So md/xxs stays outside the pill and sm/xs sits inside it.
    Box(
        modifier = Modifier
            .padding(horizontal = AuraSpacing.md, vertical = AuraSpacing.xxs)
            .madGlass(AuraRadii.pill)
            .padding(horizontal = AuraSpacing.sm, vertical = AuraSpacing.xs),
        contentAlignment = Alignment.TopStart,
    ) {
        // Limited to one line with an ellipsis, so a long corrected query is cut off at the end
        // instead of growing the header.
        Text(
            text = "showing results for \"${browseState.searchCorrectedQuery.orEmpty().lowercase()}\"",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
