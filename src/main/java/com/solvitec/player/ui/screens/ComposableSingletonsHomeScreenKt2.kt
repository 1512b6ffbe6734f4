/*
 * Draws a StaticLoadingRow for one list position, as a LazyItemScope lambda that also receives an
 * index. The index is never read, so every position shows the same placeholder row.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.solvitec.player.ui.components.StaticLoadingRow

internal object ComposableSingletonsHomeScreenKt2 : Function4<LazyItemScope, Int, Composer, Int,
    Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    // With the extra index argument, the force bit stays at bit 0 and the tested bit moves to bit
    // 7. For example, changed = 0b10000000 can skip, while 0b10000001 redraws.
    if ((changed and 0b10000001) == 0b10000000 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          1960196675,
          changed,
          -1,
          "com.solvitec.player.ui.screens.ComposableSingletons$HomeScreenKt.lambda-2.<anonymous> (HomeScreen.kt:231)",
        )
      }
      // Called with no content arguments, so the row's appearance is decided entirely inside
      // StaticLoadingRow.
      StaticLoadingRow(
        composer = composer,
        changed = 0,
        mask0 = 1,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
