/*
 * Draws a row's content: a small play icon, a narrow gap and the label "play". It is used as a
 * RowScope composable lambda. ComposableSingletonsDownloadsStudioScreenKt wraps it as lambda_1
 * through composableLambdaInstance, using the same key it passes to traceEventStart. Each call
 * either skips the whole group or emits the three children in order, inside an optional trace
 * span. The row receiver is never read.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit.Companion.Unspecified
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing

internal object ComposableSingletonsDownloadsStudioScreenKt1 : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    scope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // Skips only when bit 0 of changed is clear, bit 4 is set and the composer allows skipping.
    // For example, changed = 0b10000 can skip, while 0b10001 or 0b00000 always redraws.
    if ((changed and 0b10001) == 0b10000 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      // Opens a trace span only while a trace is running, and the matching traceEventEnd below is
      // guarded by the same check.
      if (isTraceInProgress()) {
        traceEventStart(
          -1194739295,
          changed,
          -1,
          "com.solvitec.player.ui.screens.ComposableSingletons$DownloadsStudioScreenKt.lambda-1.<anonymous> (DownloadsStudioScreen.kt:146)",
        )
      }
      // A null content description marks the icon as decorative, so the "play" text next to it
      // carries the meaning.
      Icon(
        imageVector = Icons.Rounded.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(AuraSizes.iconSm),
        composer = composer,
        changed = 432,
      )
      // The theme's xxs spacing sets the fixed horizontal gap between the icon and the label.
      Spacer(
        modifier = Modifier.width(
          width = AuraSpacing.xxs,
        ),
        composer = composer,
        changed = 6,
      )
      // Colour and sizes are left unspecified, so the labelLarge style and the surrounding content
      // colour decide them.
      Text(
        text = "play",
        color = Color.Unspecified,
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
        mask1 = 65534,
      )
      // Closes the span opened above when tracing is active.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
