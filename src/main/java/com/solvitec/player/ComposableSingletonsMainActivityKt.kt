/*
 * Holds one shared composable lambda that turns a SnackbarData into a Material 3 Snackbar, created
 * once as an object property rather than per call.
 */
package com.solvitec.player

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import com.solvitec.player.ui.theme.AuraRadii

object ComposableSingletonsMainActivityKt {
    // Snackbar styled with the app's card shape and theme colours.
    internal val themedSnackbar: @Composable (SnackbarData) -> Unit = {
        Snackbar(
            snackbarData = it,
            shape = AuraRadii.card,
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurface,
            actionColor = MaterialTheme.colorScheme.primary,
        )
    }
}
