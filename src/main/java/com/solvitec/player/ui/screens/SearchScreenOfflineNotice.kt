/*
 * Shows the offline notice strip followed by a small gap. The strip's action calls onSubmitSearch
 * with null instead of a query.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.solvitec.player.ui.components.OfflineNoticeStrip
import com.solvitec.player.ui.theme.AuraSpacing

@Composable
internal fun OfflineBanner(
    onSubmitSearch: (String?) -> Unit
) {
    // The strip receives a lambda that always submits null, never a query string.
    OfflineNoticeStrip({ onSubmitSearch(null) })
    Spacer(modifier = Modifier.height(AuraSpacing.xs))
}
