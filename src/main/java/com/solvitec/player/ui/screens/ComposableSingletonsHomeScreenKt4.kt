/*
 * Renders the label "play all" in the primary colour with the labelLarge style, as RowScope
 * content. The row receiver is not used for layout; it only lets the lambda be passed where row
 * content is expected. It either skips as a group or emits one Text between an optional trace
 * start and end.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit.Companion.Unspecified

internal object ComposableSingletonsHomeScreenKt4 : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    scope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // Bit 0 clear and bit 4 set, with a skipping composer, skip the label; otherwise it is
    // redrawn.
    if ((changed and 0b10001) == 0b10000 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          -1628498672,
          changed,
          -1,
          "com.solvitec.player.ui.screens.ComposableSingletons$HomeScreenKt.lambda-4.<anonymous> (HomeScreen.kt:353)",
        )
      }
      // The colour is set explicitly to primary, unlike the downloads "play" label, which leaves
      // it unspecified. Overflow clips and the line count is unlimited, so a long label wraps
      // instead of truncating with an ellipsis.
      Text(
        text = "play all",
        color = MaterialTheme.colorScheme.primary,
        fontSize = Unspecified,
        fontStyle = null,
        fontWeight = null,
        fontFamily = null,
        letterSpacing = Unspecified,
        textDecoration = null,
        textAlign = null,
        lineHeight = Unspecified,
        overflow = TextOverflow.Clip,
        softWrap = true,
        maxLines = Int.MAX_VALUE,
        minLines = 1,
        onTextLayout = null,
        style = MaterialTheme.typography.labelLarge,
        composer = composer,
        changed = 6,
        mask0 = 0,
        mask1 = 65530,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
