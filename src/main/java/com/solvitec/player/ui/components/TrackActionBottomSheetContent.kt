/*
 * Stores every argument of the track action sheet body so that it can later be run as a
 * (Composer?, Int) function. Each call passes the captured track, flags, playlists, format,
 * callbacks and the three stored change ints to trackActionBottomSheetBody, together with the
 * composer and int it receives.
 */
package com.solvitec.player.ui.components

import androidx.compose.runtime.Composer
import com.solvitec.player.data.local.PlaylistEntity
import com.solvitec.player.model.DownloadAudioFormat
import com.solvitec.player.model.Track

/** Re-runs the bottom sheet body with the captured arguments and change flags. */
class TrackActionBottomSheetContent(
    private val track: Track,
    private val isFavorite: Boolean,
    private val playlists: List<PlaylistEntity>,
    private val audioFormat: DownloadAudioFormat,
    private val isDownloaded: Boolean,
    private val onPlay: () -> Unit,
    private val onAddToQueue: () -> Unit,
    private val onPlayNext: () -> Unit,
    private val onDownload: () -> Unit,
    private val onShare: () -> Unit,
    private val onGoToArtist: () -> Unit,
    private val onAddToPlaylist: (Long) -> Unit,
    private val onDismiss: () -> Unit,
    private val onRemoveFromPlaylist: (Long) -> Unit,
    private val onSelectFormat: (DownloadAudioFormat) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer?, Int, Unit> {
  override operator fun invoke(p1: Composer?, p2: Int) {
    // Arguments are passed in the order they are stored. Only the composer and int from this call
    // are new; everything else is fixed when the object is built.
    trackActionBottomSheetBody(track, isFavorite, playlists, audioFormat, isDownloaded,
        onPlay, onAddToQueue, onPlayNext, onDownload, onShare, onGoToArtist, onAddToPlaylist, onDismiss,
        onRemoveFromPlaylist, onSelectFormat, changed, changed1, changed2, p1, p2);
  }
}
