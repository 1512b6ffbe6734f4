/*
 * Draws a StaticLoadingRow for one list position, as a LazyItemScope item. Every position shows the
 * same placeholder row.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solvitec.player.ui.components.StaticLoadingRow

@Composable
internal fun LazyItemScope.moodLoadingPlaceholder() {
    // Called with no content arguments, so the row's appearance is decided entirely inside
    // StaticLoadingRow.
    StaticLoadingRow()
}
