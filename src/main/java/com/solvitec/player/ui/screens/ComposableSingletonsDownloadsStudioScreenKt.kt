/*
 * Holds the five downloads-screen lambdas as single shared instances, so every use passes the same
 * object and Compose can compare them. Each field wraps one of the composables of the Kt1 to Kt5
 * files. Fields are set up when the object is first accessed.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Composable lambdas of the downloads screen, created once and shared.
public object ComposableSingletonsDownloadsStudioScreenKt {
  internal val lambda_1:
      @Composable RowScope.() -> Unit = { DownloadsPlayLabel() }

  /**
   * lambda_2, lambda_3 and lambda_4 share the LazyItemScope receiver type, so any of them fits
   * where list item content is expected.
   */
  internal val lambda_2:
      @Composable LazyItemScope.() -> Unit = { ActiveDownloadsQueueHeader() }

  internal val lambda_3:
      @Composable LazyItemScope.() -> Unit = { ActiveDownloadsQueueFooter() }

  internal val lambda_4:
      @Composable LazyItemScope.() -> Unit = { EmptyDownloadsState() }

  /**
   * lambda_5 takes no receiver scope.
   */
  internal val lambda_5: @Composable () -> Unit = { cancelIcon() }
}
