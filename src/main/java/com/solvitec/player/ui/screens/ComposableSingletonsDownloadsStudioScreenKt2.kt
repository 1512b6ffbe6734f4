/*
 * Renders the heading "in progress" in headlineMedium with horizontal padding, then a small
 * vertical spacer, as one LazyItemScope item. ComposableSingletonsDownloadsStudioScreenKt wraps it
 * as lambda_2, under the key it also uses for its trace event. The scope argument is never read
 * and all content is fixed. Only the changed flags affect whether it draws or skips.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit.Companion.Unspecified
import com.solvitec.player.ui.theme.AuraSpacing

internal object ComposableSingletonsDownloadsStudioScreenKt2 : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // Same skip rule as the other scoped lambdas. With bit 0 clear and bit 4 set, the group is
    // skipped when the composer allows it.
    if ((changed and 0b10001) == 0b10000 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          1916010756,
          changed,
          -1,
          "com.solvitec.player.ui.screens.ComposableSingletons$DownloadsStudioScreenKt.lambda-2.<anonymous> (DownloadsStudioScreen.kt:189)",
        )
      }
      // Padding applies only on the left and right, by AuraSpacing.md. The colour comes explicitly
      // from onBackground and overrides any colour in the headline style.
      Text(
        text = "in progress",
        modifier = Modifier.padding(
          horizontal = AuraSpacing.md,
        ),
        color = MaterialTheme.colorScheme.onBackground,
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
        style = MaterialTheme.typography.headlineMedium,
        composer = composer,
        changed = 54,
        mask0 = 0,
        mask1 = 65528,
      )
      // Adds AuraSpacing.xs of vertical space below the heading within the same item.
      Spacer(
        modifier = Modifier.height(
          height = AuraSpacing.xs,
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
