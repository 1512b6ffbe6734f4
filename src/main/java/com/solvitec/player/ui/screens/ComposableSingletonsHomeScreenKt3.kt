/*
 * Shows an empty-state card with a music-note icon saying nothing is here yet, as a LazyItemScope
 * item. It follows the same skip and trace pattern as the downloads empty state and differs only
 * in icon and wording.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.solvitec.player.ui.components.StatePlaceholderCard

internal object ComposableSingletonsHomeScreenKt3 : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // Skips only with bit 0 clear, bit 4 set and a composer that permits skipping.
    if ((changed and 0b10001) == 0b10000 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          -1216995228,
          changed,
          -1,
          "com.solvitec.player.ui.screens.ComposableSingletons$HomeScreenKt.lambda-3.<anonymous> (HomeScreen.kt:247)",
        )
      }
      // The message points the user to another filter or a search, so the card is meant for a list
      // that came back empty.
      StatePlaceholderCard(
        icon = Icons.Rounded.MusicNote,
        title = "nothing here yet",
        message = "try another filter or search for a song.",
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
