/*
 * Captures everything HomeScreenContent needs, including the padding and two change-flag ints
 * fixed at construction. The screen body can then be run later as a composable function taking a
 * Composer and an int, which lets it be scheduled again without rebuilding these arguments.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.BrowseUiState

class HomeScreenContentLambda(
    val browseState: BrowseUiState,
    val playerState: PlayerUiState,
    val items: List<Any?>,
    val content: List<Any?>,
    val selected: Set<Any?>,
    val onSelect: (Any?) -> Unit,
    val onClick: () -> Unit,
    val onSelectAll: (Any?, Any?) -> Unit,
    val onPlay: (Any?) -> Unit,
    val onOpen: (Any?) -> Unit,
    val onDismiss: () -> Unit,
    val padding: PaddingValues,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Forwards every captured value plus the given composer to HomeScreenContent; the change flags
   * sent are the ones stored at construction.
   */
  override fun invoke(composer: Composer, force: Int): Unit = HomeScreenContent(
      browseState = browseState,
      playerState = playerState,
      items = items,
      content = content,
      selected = selected,
      onSelect = onSelect,
      onClick = onClick,
      onSelectAll = onSelectAll,
      onPlay = onPlay,
      onOpen = onOpen,
      onDismiss = onDismiss,
      padding = padding,
      `$composer` = composer,
      `$changed` = changed,
      `$changed1` = changed1
  )
}
