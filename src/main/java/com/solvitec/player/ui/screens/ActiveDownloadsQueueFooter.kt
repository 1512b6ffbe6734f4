/*
 * Emits a single vertical spacer of AuraSpacing.md height as a LazyItemScope item, registered as
 * activeDownloadsQueueFooter: the footer of the downloads queue. It draws nothing visible and only
 * adds a gap where it is placed in a list.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solvitec.player.ui.theme.AuraSpacing

@Composable
internal fun LazyItemScope.ActiveDownloadsQueueFooter() {
      // The height is a theme token, so changing AuraSpacing.md changes this gap everywhere the
      // shared lambda is used.
      Spacer(
        modifier = Modifier.height(
          height = AuraSpacing.md,
        ),
      )
}
