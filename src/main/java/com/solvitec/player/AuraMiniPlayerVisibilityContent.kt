/*
 * Renders the mini player bar from the player UI state, and routes its like, play-pause and expand
 * actions to the view model, the player controller and the shared expanded flag.
 */
package com.solvitec.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.AuraViewModel
import com.solvitec.player.ui.components.MiniPlayerBar

// Mini player shown inside the root AnimatedVisibility; tapping it expands the full player.
@Composable
fun AnimatedVisibilityScope.DockContent(
    playerState: State<PlayerUiState>,
    viewModel: AuraViewModel,
    onNavigateToPlayer: () -> Unit,
    likedIds: State<Set<String>>
) {
    // With no current track the id is null and never in the liked set, so the bar shows unliked
    // and like does nothing; the lambdas read state when tapped.
    MiniPlayerBar(
        state = playerState.value,
        isLiked = likedIds.value.contains(playerState.value.currentTrack?.id),
        onLike = { playerState.value.currentTrack?.let { viewModel.toggleLike(it) } },
        onPlayPause = { viewModel.playerController.togglePlayPause() },
        onExpand = onNavigateToPlayer
    )
}
