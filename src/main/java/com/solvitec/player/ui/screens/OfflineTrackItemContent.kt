/*
 * Renders one downloaded track as a SongRow. It converts the entity to a Track, puts the
 * file size in the subtitle and marks the row current when its id matches the player's track. A
 * click plays the track within the whole offline list, and the more button opens the download menu
 * for that entity.
 */
package com.solvitec.player.ui.screens

import androidx.compose.runtime.Composable

import com.solvitec.player.data.local.DownloadedTrackEntity
import com.solvitec.player.model.Track
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.components.SongRow

@Composable
internal fun DownloadedTrackRow(
    trackEntity: DownloadedTrackEntity,
    playerState: PlayerUiState,
    onPlayOffline: (Track, List<Track>) -> Unit,
    queueTracks: List<Track>,
    onOpenMenu: (DownloadedTrackEntity) -> Unit,
) {
        val track = trackEntity.toTrack()
        // Uses binary megabytes: 5,242,880 bytes / 1,048,576 gives 5.0, shown as "5.0 mb" with the
        // default locale's decimal separator.
        val sizeMb = trackEntity.fileSizeBytes / (1024.0 * 1024.0)
        val sizeText = "%.1f mb".format(sizeMb)

        SongRow(
            track = track,
            isCurrent = playerState.currentTrack?.id == trackEntity.id,
            isPlaying = playerState.isPlaying,
            isDownloaded = true,
            onClick = PlayOfflineTrackAction(onPlayOffline, track, queueTracks),
            onMoreClick = OpenDownloadTrackMenuAction(onOpenMenu, trackEntity),
            subtitleOverride = "${track.displayArtist} \u2022 $sizeText",
        )
}
