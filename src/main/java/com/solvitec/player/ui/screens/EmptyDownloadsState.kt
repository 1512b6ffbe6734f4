/*
 * Shows an empty-state card for when there are no downloaded songs, as a LazyItemScope item
 * registered as emptyDownloadsState. The icon and both texts are constants, so every use draws an
 * identical card.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.runtime.Composable
import com.solvitec.player.ui.components.StatePlaceholderCard

@Composable
internal fun LazyItemScope.EmptyDownloadsState() {
      // Title and message are fixed literals. Changing the wording means editing them here.
      StatePlaceholderCard(
        icon = Icons.Rounded.DownloadDone,
        title = "no downloaded songs",
        message = "download songs from search or now playing to listen offline.",
      )
}
