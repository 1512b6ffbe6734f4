/*
 * Renders the top item of the library list: a one-line heading that takes the remaining width, a
 * pill-shaped button beside it, and a spacer below. The button does not open anything itself. It
 * sets the shared showNewPlaylistDialog state to true, and code that reads that state shows the
 * dialog and resets the flag.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing

/**
 * The caller owns this MutableState; this item only ever writes true to it.
 */
@Composable
internal fun LazyItemScope.LibraryHeaderItem(
    showNewPlaylistDialog: MutableState<Boolean>,
) {
        Row(
            modifier =
                Modifier.fillMaxWidth().padding(
                    horizontal = AuraSpacing.md,
                    vertical = 0.dp,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the heading take whatever width the button leaves, so a long heading
            // is cut with an ellipsis on one line rather than pushing the button off screen.
            Text(
                text = "your library",
                style = MaterialTheme.typography.headlineLarge,
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // defaultMinSize keeps the button at least the minimum touch target tall, even though
            // its vertical content padding is zero.
            Button(
                onClick = { showNewPlaylistDialog.value = true },
                shape = AuraRadii.pill,
                contentPadding = PaddingValues(horizontal = AuraSpacing.md, vertical = 0.dp),
                modifier = Modifier.defaultMinSize(minHeight = AuraSizes.minTouchTarget),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
            ) {
                newPlaylistButtonLabel()
            }
        }
        // The spacer is outside the Row, so it adds a vertical gap below the header inside the
        // same list item.
        Spacer(Modifier.height(AuraSpacing.md))
}

/** The new-playlist button's label. */
@Composable
private fun RowScope.newPlaylistButtonLabel() {
    Text("new playlist")
}
