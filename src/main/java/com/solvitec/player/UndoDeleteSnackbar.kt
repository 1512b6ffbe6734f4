/*
 * Shows the undo snackbar and suspends while it is on screen, then restores the removed download
 * only if the undo action was tapped.
 */
package com.solvitec.player

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.solvitec.player.data.local.DownloadedTrackEntity
import com.solvitec.player.model.Track
import com.solvitec.player.ui.AuraViewModel

/**
 * Shows the "removed '...'" snackbar with an "undo" action. If tapped, calls
 * [AuraViewModel.undoDeleteDownload] for the removed download.
 */
suspend fun showUndoDeleteSnackbar(
    snackbarHostState: SnackbarHostState,
    target: Track,
    viewModel: AuraViewModel,
    dlEntity: DownloadedTrackEntity
) {
    // dismiss any snackbar still showing before the new one
    snackbarHostState.currentSnackbarData?.dismiss()
    // showSnackbar suspends until the snackbar ends by timeout, dismissal or its action, so the
    // calling coroutine waits for that whole time.
    val result = snackbarHostState.showSnackbar(
        message = "removed '${target.displayTitle}'",
        actionLabel = "undo",
        duration = SnackbarDuration.Short
    )
    // Any other result, such as a timeout or a dismissal by a later call to this function, leaves
    // the deletion in place. The restore uses the entity id captured when this call began.
    if (result == SnackbarResult.ActionPerformed) { viewModel.undoDeleteDownload(dlEntity.id) }
}
