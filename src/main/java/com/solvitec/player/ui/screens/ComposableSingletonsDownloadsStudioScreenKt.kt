/*
 * Holds the five downloads-screen lambdas as single shared instances, so every use passes the same
 * object and Compose can compare them. Each field wraps one of the composables DownloadsPlayLabel,
 * ActiveDownloadsQueueHeader, ActiveDownloadsQueueFooter, EmptyDownloadsState and cancelIcon.
 * Fields are set up when the object is first accessed.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Composable lambdas of the downloads screen, created once and shared.
object ComposableSingletonsDownloadsStudioScreenKt {
  internal val downloadsPlayLabel:
      @Composable RowScope.() -> Unit = { DownloadsPlayLabel() }

  /**
   * activeDownloadsQueueHeader, activeDownloadsQueueFooter and emptyDownloadsState share the
   * LazyItemScope receiver type, so any of them fits where list item content is expected.
   */
  internal val activeDownloadsQueueHeader:
      @Composable LazyItemScope.() -> Unit = { ActiveDownloadsQueueHeader() }

  internal val activeDownloadsQueueFooter:
      @Composable LazyItemScope.() -> Unit = { ActiveDownloadsQueueFooter() }

  internal val emptyDownloadsState:
      @Composable LazyItemScope.() -> Unit = { EmptyDownloadsState() }

  /**
   * cancelDownloadIcon takes no receiver scope.
   */
  internal val cancelDownloadIcon: @Composable () -> Unit = { cancelIcon() }
}
