/*
 * Draws a small close icon tinted with the secondary colour and labelled "cancel download". It is
 * a composable without a receiver, registered as lambda_5. Because it takes no scope parameter,
 * its flags use a two-bit skip test instead of the five-bit test of the scoped lambdas.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.solvitec.player.ui.theme.AuraSizes

internal object ComposableSingletonsDownloadsStudioScreenKt5 : Function2<Composer, Int, Unit> {
  override fun invoke(
    composer: Composer,
    changed: Int,
  ) {
    // Skips when bit 0 is clear, bit 1 is set and the composer may skip. For example, changed =
    // 0b10 can skip, while 0b11 forces a redraw.
    if ((changed and 0b11) == 0b10 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          792916532,
          changed,
          -1,
          "com.solvitec.player.ui.screens.ComposableSingletons$DownloadsStudioScreenKt.lambda-5.<anonymous> (DownloadsStudioScreen.kt:283)",
        )
      }
      // Has its own content description because nothing else in this lambda labels the icon.
      Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = "cancel download",
        modifier = Modifier.size(AuraSizes.iconSm),
        tint = MaterialTheme.colorScheme.secondary,
        composer = composer,
        changed = 432,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
