/*
 * Draws one playlist entry in a lazy list. It looks up the playlist by index and builds a
 * full-width row with at least touch-target height and rounded corners. It attaches a remembered
 * TrackActionPlaylistClick, so a tap adds the track, hides the dialog through the shared
 * MutableState and dismisses the sheet. The row shows a queue icon in the theme's primary color, a
 * small gap and the lowercased playlist name.
 */
package com.solvitec.player.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.solvitec.player.data.local.PlaylistEntity
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import java.util.Locale

/** One clickable row per playlist in the "add to playlist" list. */
@Composable
internal fun LazyItemScope.TrackActionPlaylistItemContent(
  items: List<PlaylistEntity>,
  onAddToPlaylist: Function1<Long, Unit>,
  onDismiss: Function0<Unit>,
  showPlaylistDialog: MutableState<Boolean>,
    index: Int,
  ) {
    val playlist = items[index]
    // clip comes before clickable in the chain, so the click ripple stays inside the rounded card
    // shape.
    val rowModifier = Modifier
        .fillMaxWidth()
        .defaultMinSize(minHeight = AuraSizes.minTouchTarget)
        .clip(AuraRadii.card)
    // The click handler is only rebuilt when the callbacks or the playlist change.
    val onClick = remember(onAddToPlaylist, playlist, onDismiss) {
      TrackActionPlaylistClick(onAddToPlaylist, playlist, onDismiss, showPlaylistDialog)
    }
    // Padding is applied after clickable, so the horizontal inset is still part of the touch area.
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = rowModifier
            .clickable(onClick = onClick)
            .padding(horizontal = AuraSpacing.xs)) {
      Icon(Icons.AutoMirrored.Rounded.QueueMusic, null, tint = MaterialTheme.colorScheme.primary)
      Spacer(modifier = Modifier.width(AuraSpacing.sm))
      // Locale.ROOT lowercases the same way on any device locale, so "Road Trip" shows as "road
      // trip". The stored name is not changed.
      Text(playlist.name.lowercase(Locale.ROOT), style = MaterialTheme.typography.titleMedium)
    }
  }
