/*
 * Renders the label "play all" in the primary colour with the labelLarge style, as RowScope
 * content. The row receiver is not used for layout; it only lets the label be used where row
 * content is expected.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PlayAllLabel() {
    // The colour is set explicitly to primary, unlike the downloads "play" label, which leaves
    // it unspecified. Overflow clips and the line count is unlimited, so a long label wraps
    // instead of truncating with an ellipsis.
    Text(
        text = "play all",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}
