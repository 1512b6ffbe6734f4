/*
 * Shows the offline notice strip as a lazy list item, passing onRetryHome as its retry action,
 * then an xs-high spacer that separates it from the content below.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.solvitec.player.ui.components.OfflineNoticeStrip
import com.solvitec.player.ui.theme.AuraSpacing

@Composable
internal fun LazyItemScope.OfflineNoticeHeader(
    onRetryHome: () -> Unit,
) {
        OfflineNoticeStrip(onRetryHome)
        Spacer(modifier = Modifier.height(AuraSpacing.xs))
}
