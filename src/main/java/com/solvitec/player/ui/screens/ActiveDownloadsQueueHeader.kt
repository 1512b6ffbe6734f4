/*
 * Renders the heading "in progress" in headlineMedium with horizontal padding, then a small
 * vertical spacer, as one LazyItemScope item: the header of the downloads queue
 * (ComposableSingletonsDownloadsStudioScreenKt holds it as activeDownloadsQueueHeader). The scope
 * argument is never read and all content is fixed.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solvitec.player.ui.theme.AuraSpacing

@Composable
internal fun LazyItemScope.ActiveDownloadsQueueHeader() {
      // Padding applies only on the left and right, by AuraSpacing.md. The colour comes explicitly
      // from onBackground and overrides any colour in the headline style.
      Text(
        text = "in progress",
        modifier = Modifier.padding(
          horizontal = AuraSpacing.md,
        ),
        color = MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.headlineMedium,
      )
      // Adds AuraSpacing.xs of vertical space below the heading within the same item.
      Spacer(
        modifier = Modifier.height(
          height = AuraSpacing.xs,
        ),
      )
}
