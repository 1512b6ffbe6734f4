/*
 * Shows an empty-state card for when there are no downloaded songs, as a LazyItemScope item
 * registered as lambda_4. The icon and both texts are constants. Every use of the shared instance
 * therefore draws an identical card and depends only on the changed flags to decide whether to
 * skip.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.solvitec.player.ui.components.StatePlaceholderCard

internal object ComposableSingletonsDownloadsStudioScreenKt4 : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // Bit 0 clear and bit 4 set, plus a skipping composer, skip the card; any other flags redraw
    // it.
    if ((changed and 0b10001) == 0b10000 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          1079215813,
          changed,
          -1,
          "com.solvitec.player.ui.screens.ComposableSingletons$DownloadsStudioScreenKt.lambda-4.<anonymous> (DownloadsStudioScreen.kt:210)",
        )
      }
      // Title and message are fixed literals. Changing the wording means editing them here.
      StatePlaceholderCard(
        icon = Icons.Rounded.DownloadDone,
        title = "no downloaded songs",
        message = "download songs from search or now playing to listen offline.",
        composer = composer,
        changed = 432,
        mask0 = 120,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
