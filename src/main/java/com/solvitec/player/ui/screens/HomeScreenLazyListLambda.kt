/*
 * Bundles the home screen's browse and player state, list data, selection set and callbacks. When
 * invoked on a LazyListScope, it passes every captured value unchanged to HomeScreenLazyList so
 * the list body can be built from them.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.BrowseUiState

class HomeScreenLazyListLambda(
    val browseState: BrowseUiState,
    val items: List<Any?>,
    val content: DeduplicatedHomeContent,
    val onRetry: () -> Unit,
    val query: String,
    val onRefresh: () -> Unit,
    val onItemClick: (Any?) -> Unit,
    val playerState: PlayerUiState,
    val selected: Set<Any?>,
    val onSelect: (Any?, Any?) -> Unit,
    val onPlay: (Any?) -> Unit,
    val onOpen: (Any?) -> Unit,
) : Function1<LazyListScope, Unit> {
  /**
   * The scope arrives as the only argument and is handed on as the $this$LazyColumn receiver;
   * nothing is computed or filtered here.
   */
  override fun invoke(lazyListScope: LazyListScope): Unit = HomeScreenLazyList(
      browseState = browseState,
      items = items,
      content = content,
      onRetry = onRetry,
      query = query,
      onRefresh = onRefresh,
      onItemClick = onItemClick,
      playerState = playerState,
      selected = selected,
      onSelect = onSelect,
      onPlay = onPlay,
      onOpen = onOpen,
      `$this$LazyColumn` = lazyListScope
  )
}
