/*
 * Draws a small tune icon tinted with onBackground and described as "settings and sound", as a
 * composable without a receiver. Like other lambdas without a scope, it uses the two-bit skip test
 * and reports under its own trace key.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.solvitec.player.ui.theme.AuraSizes

internal object ComposableSingletonsHomeScreenKt1 : Function2<Composer, Int, Unit> {
  override fun invoke(
    composer: Composer,
    changed: Int,
  ) {
    // Skips when changed has bit 0 clear and bit 1 set and the composer allows skipping; 0b10
    // skips, 0b11 redraws.
    if ((changed and 0b11) == 0b10 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          264097109,
          changed,
          -1,
          "com.solvitec.player.ui.screens.ComposableSingletons$HomeScreenKt.lambda-1.<anonymous> (HomeScreen.kt:159)",
        )
      }
      // The size comes from AuraSizes.iconSm, the same token the downloads screen uses for its
      // small icons.
      Icon(
        imageVector = Icons.Rounded.Tune,
        contentDescription = "settings and sound",
        modifier = Modifier.size(AuraSizes.iconSm),
        tint = MaterialTheme.colorScheme.onBackground,
        composer = composer,
        changed = 432,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
