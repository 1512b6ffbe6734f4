/*
 * Renders the downloads screen as one scrolling list: a header, a "play all" action, the queue of
 * in-progress downloads and the finished downloads, or an empty state when none are left. The
 * screen drops downloads whose ids are pending deletion, turns the rest into tracks once per
 * change, and passes both lists into a LazyListScope builder that emits the rows in a fixed order.
 * A boolean state owned by the screen is shared with the header and decides whether the download
 * quality sheet is shown over the list.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.solvitec.player.data.local.DownloadedTrackEntity
import com.solvitec.player.model.ActiveDownload
import com.solvitec.player.model.DownloadAudioFormat
import com.solvitec.player.model.DownloadStatus
import com.solvitec.player.model.Track
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.BrowseUiState
import com.solvitec.player.ui.components.CoverArtwork
import com.solvitec.player.ui.components.DownloadQualityBottomSheet
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass
import java.util.Locale

/**
 * All data arrives through parameters and every user action goes out through the callbacks, so the
 * screen holds only the sheet flag as its own state.
 */
@Composable
fun DownloadsStudioScreen(
    browseState: BrowseUiState,
    playerState: PlayerUiState,
    downloadedEntities: List<DownloadedTrackEntity>,
    onSelectFormat: (DownloadAudioFormat) -> Unit,
    onCancelActive: (String) -> Unit,
    onPlayOffline: (Track, List<Track>) -> Unit,
    onOpenDownloadTrackMenu: (DownloadedTrackEntity) -> Unit,
    contentPadding: PaddingValues,
) {
    // Remembered here rather than in the header, so the sheet stays open or closed across
    // recompositions of the list. It is the same object handed to the header and reset by the
    // sheet's dismiss callback.
    val showSheet = remember { mutableStateOf(false) }
    val pendingDeleteDownloadIds = browseState.pendingDeleteDownloadIds
    // Rows whose ids are in the pending-delete set disappear from this screen before the
    // downloaded list itself changes. The filter reruns only when either input changes, so 10
    // downloads with 2 pending deletion give 8 entities.
    val entities =
        remember(downloadedEntities, pendingDeleteDownloadIds) {
            downloadedEntities.filter { it.id !in pendingDeleteDownloadIds }
        }
    // Built from the already filtered entities in the same order, so tracks[i] matches
    // entities[i], and this list serves as the offline play queue.
    val tracks =
        remember(entities) {
            entities.map { it.toTrack() }
        }
    // Only the caller's top and bottom insets are used, each with extra spacing added; the
    // caller's horizontal padding is not applied to the list.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding =
            PaddingValues(
                top = contentPadding.calculateTopPadding() + AuraSpacing.md,
                bottom = contentPadding.calculateBottomPadding() + AuraSpacing.lg,
            ),
    ) {
        downloadsContent(
            tracks,
            browseState,
            entities,
            showSheet,
            onPlayOffline,
            onCancelActive,
            playerState,
            onOpenDownloadTrackMenu,
        )
    }
    // The sheet is drawn after the list, so it appears on top of it. Choosing a format goes
    // straight to onSelectFormat, and only dismissal clears the flag.
    if (showSheet.value) {
        DownloadQualityBottomSheet(
            selected = browseState.preferredDownloadFormat,
            onSelect = onSelectFormat,
            onDismiss = { showSheet.value = false },
        )
    }
}

/**
 * Item order is fixed: header, play and shuffle buttons, active queue section, then either the downloaded
 * rows or the empty state.
 */
private fun LazyListScope.downloadsContent(
    tracks: List<Track>,
    browseState: BrowseUiState,
    entities: List<DownloadedTrackEntity>,
    showSheet: MutableState<Boolean>,
    onPlayOffline: (Track, List<Track>) -> Unit,
    onCancelActive: (String) -> Unit,
    playerState: PlayerUiState,
    onOpenDownloadTrackMenu: (DownloadedTrackEntity) -> Unit,
) {
    item {
        // The count is taken after the pending-delete filter, so it matches the rows shown below
        // it.
        DownloadsStudioHeader(downloadCount = entities.size, showSheet, browseState)
    }
    // Hidden when nothing is downloaded, so tracks.first() in the click handler never runs on an
    // empty list.
    if (tracks.isNotEmpty()) {
        item {
            DownloadsStudioActionsItem(onPlayOffline, tracks)
        }
    }
    // Only queued, extracting and downloading items appear in the queue. Any other status is left
    // out of this section entirely.
    val activeDownloads =
        browseState.activeDownloads.filter {
            it.status == DownloadStatus.QUEUED ||
                it.status == DownloadStatus.EXTRACTING ||
                it.status == DownloadStatus.DOWNLOADING
        }

    if (activeDownloads.isNotEmpty()) {
        item {
            ActiveDownloadsQueueHeader()
        }
        // processId is the item key, so it must be unique among the active items, because
        // LazyColumn rejects duplicate keys.
        items(
            activeDownloads.size,
            key = { activeDownloads[it].processId },
        ) { index ->
            ActiveDownloadItemContent(activeDownloads, onCancelActive, index)
        }
        item {
            ActiveDownloadsQueueFooter()
        }
    }
    // This check ignores active downloads, so a screen with jobs running but nothing finished
    // shows both the queue and the empty state.
    if (entities.isEmpty()) {
        item {
            EmptyDownloadsState()
        }
    } else {
        // Each row gets the full tracks list as its queue, so playing one row can continue through
        // the other downloads.
        items(
            entities.size,
            key = { entities[it].id },
        ) { index ->
            DownloadedTrackRow(
                trackEntity = entities[index],
                playerState = playerState,
                onPlayOffline = onPlayOffline,
                queueTracks = tracks,
                onOpenMenu = onOpenDownloadTrackMenu,
            )
        }
    }
}

/**
 * Shows one in-progress download as a card with artwork, title, status text, a cancel button and a
 * progress bar.
 */
@Composable
internal fun ActiveDownloadRow(
    download: ActiveDownload,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .madGlass(
                    shape = AuraRadii.card,
                    elevated = true,
                    tint = MaterialTheme.colorScheme.secondary,
                )
                .padding(AuraSpacing.sm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CoverArtwork(
                url = download.track.highResThumbnail,
                modifier = Modifier.size(AuraSizes.miniPlayerArtwork),
                shape = AuraRadii.artwork,
            )
            Spacer(Modifier.width(AuraSpacing.sm))
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = download.track.displayTitle,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only DOWNLOADING shows numbers. For example, progress 42.7 truncates to "42%",
                // followed by the format label in lowercase. Queued and extracting items both read
                // "preparing...".
                val statusText =
                    if (download.status == DownloadStatus.DOWNLOADING) {
                        "${download.progress.toInt()}% • ${download.format.label.lowercase(Locale.ROOT)}"
                    } else {
                        "preparing..."
                    }
                Text(
                    text = statusText,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // Sized to the minimum touch target. It cancels through the processId captured in
            // ActiveDownloadItemContent.
            IconButton(
                onClick = onCancel,
                modifier = Modifier.size(AuraSizes.minTouchTarget),
            ) {
                cancelIcon()
            }
        }
        Spacer(Modifier.height(AuraSpacing.xs))
        // Extracting has no measurable progress, so it gets an indeterminate bar. Queued and
        // downloading items use the determinate bar, where a value like 150 is clamped to a full
        // bar.
        if (download.status == DownloadStatus.EXTRACTING) {
            LinearProgressIndicator(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(AuraSizes.progressThin),
                color = MaterialTheme.colorScheme.primary,
                trackColor = MaterialTheme.colorScheme.outline,
            )
        } else {
            // Determinate bar driven by the 0-100 progress value.
            LinearProgressIndicator(
                progress = { (download.progress / 100f).coerceIn(0f, 1f) },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(AuraSizes.progressThin),
                color = MaterialTheme.colorScheme.primary,
                trackColor = MaterialTheme.colorScheme.outline,
            )
        }
    }
}
