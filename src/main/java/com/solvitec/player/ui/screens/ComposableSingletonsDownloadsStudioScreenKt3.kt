/*
 * Emits a single vertical spacer of AuraSpacing.md height as a LazyItemScope item, registered as
 * lambda_3. It draws nothing visible and only adds a gap where it is placed in a list. Like the
 * other item lambdas, it skips or emits inside an optional trace span.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.solvitec.player.ui.theme.AuraSpacing

internal object ComposableSingletonsDownloadsStudioScreenKt3 : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // Skips only when bit 0 of changed is clear, bit 4 is set and the composer permits skipping.
    if ((changed and 0b10001) == 0b10000 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          -1009574405,
          changed,
          -1,
          "com.solvitec.player.ui.screens.ComposableSingletons$DownloadsStudioScreenKt.lambda-3.<anonymous> (DownloadsStudioScreen.kt:204)",
        )
      }
      // The height is a theme token, so changing AuraSpacing.md changes this gap everywhere the
      // shared lambda is used.
      Spacer(
        modifier = Modifier.height(
          height = AuraSpacing.md,
        ),
        composer = composer,
        changed = 6,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
