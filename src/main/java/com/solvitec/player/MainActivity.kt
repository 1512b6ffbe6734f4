/*
 * The single activity: creates the view model and shows AuraRootApp inside the app theme.
 * AuraRootApp is the shell every screen sits in: the tab content, the bottom column
 * (AuraRootAppColumnContent: mini player dock over the tab bar) and the snackbar host that shows
 * the controller's banner messages.
 */
package com.solvitec.player

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.solvitec.player.data.local.DownloadedTrackEntity
import com.solvitec.player.model.Track
import com.solvitec.player.ui.AuraViewModel
import com.solvitec.player.ui.screens.SearchScreen
import com.solvitec.player.ui.ImportMix
import com.solvitec.player.ui.ProfileScreen
import com.solvitec.player.ui.decodeMix
import com.solvitec.player.ui.screens.LibraryScreen
import com.solvitec.player.ui.screens.SettingsScreen
import com.solvitec.player.ui.components.TrackActionBottomSheet
import com.solvitec.player.ui.screens.DownloadsStudioScreen
import com.solvitec.player.ui.screens.NowPlayingSheet
import com.solvitec.player.ui.screens.HomeScreen
import com.solvitec.player.ui.theme.SolviTecTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: AuraViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        openMixLink(intent)
        setContent { SolviTecTheme { AuraRootApp(viewModel) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openMixLink(intent)
    }

    /** A shared-mix link (the manifest's VIEW filter) is offered by ImportMix; a broken one is ignored. */
    private fun openMixLink(intent: Intent?) {
        intent?.dataString?.let(::decodeMix)?.let { viewModel.pendingMix.value = it }
    }
}

/** One bottom-bar tab; its index in the list is the value of the selected-tab state. */
class NavTab(val label: String, val icon: ImageVector)

/** [menuTrack] and [menuPlaylistId] are held by the caller when it passes them (a test does). */
@Composable
fun AuraRootApp(
    viewModel: AuraViewModel,
    // The track whose action sheet is open (or the downloaded entity, from the downloads tab).
    menuTrack: MutableState<Track?> = remember { mutableStateOf(null) },
    // The playlist the menu track's row is shown in (set with menuTrack by a playlist's rows).
    menuPlaylistId: MutableState<Long?> = remember { mutableStateOf(null) },
) {
    val playerState = viewModel.playerState.collectAsState()
    val likedIds = viewModel.likedIds.collectAsState()
    val browseState = viewModel.browseState.collectAsState()
    val likedTracks = viewModel.likedTracks.collectAsState()
    val historyTracks = viewModel.historyTracks.collectAsState()
    val downloadedEntities = viewModel.downloadedEntities.collectAsState()
    val playlists = viewModel.playlists.collectAsState()
    val downloadedIds = downloadedEntities.value.map { it.id }.toSet()
    val isPlayerExpanded = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val selectedTab = remember { mutableIntStateOf(0) }
    val menuDownload = remember { mutableStateOf<DownloadedTrackEntity?>(null) }
    val tabs = remember {
        listOf(
            NavTab("home", Icons.Rounded.Home),
            NavTab("search", Icons.Rounded.Search),
            NavTab("library", Icons.Rounded.LibraryMusic),
            NavTab("downloads", Icons.Rounded.Download),
            NavTab("profile", Icons.Rounded.Person),
        )
    }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The controller clears the banner itself a few seconds after setting it.
    val banner = playerState.value.bannerNotification
    LaunchedEffect(banner) { banner?.let { snackbarHostState.showSnackbar(it) } }
    // Banners sit above the bottom bar on the tabs, and on top of the full player and settings when open.
    val overlayOpen = isPlayerExpanded.value || showSettings.value
    val snackbarHost: @Composable () -> Unit = { SnackbarHost(snackbarHostState, snackbar = ComposableSingletonsMainActivityKt.themedSnackbar) }

    Scaffold(
        bottomBar = { AuraRootAppColumnContent(playerState, isPlayerExpanded, showSettings, viewModel, likedIds, tabs, selectedTab) },
        snackbarHost = { if (!overlayOpen) snackbarHost() },
    ) { padding ->
        // One screen per tab index.
        when (selectedTab.intValue) {
            1 -> SearchScreen(
                browseState = browseState.value,
                playerState = playerState.value,
                moods = viewModel.moods,
                downloadedIds = downloadedIds,
                onQueryChange = viewModel::onSearchQueryChange,
                onSubmitSearch = { viewModel.submitSearch(it) },
                onSelectFilter = viewModel::setSearchFilter,
                onClearSearch = viewModel::clearSearch,
                onRemoveRecentSearch = viewModel::removeRecentSearch,
                onPlayTrack = { t, list -> viewModel.playerController.playTrack(t, list) },
                onOpenTrackMenu = { menuTrack.value = it },
                contentPadding = padding,
            )
            2 -> LibraryScreen(
                viewModel, playerState.value, likedTracks.value, downloadedIds, historyTracks.value, playlists.value,
                onPlayTrack = { t, list -> viewModel.playerController.playTrack(t, list) },
                onOpenTrackMenu = { menuTrack.value = it },
                contentPadding = padding,
                onOpenPlaylistTrackMenu = { t, id -> menuTrack.value = t; menuPlaylistId.value = id },
            )
            4 -> ProfileScreen(
                viewModel, padding, likedTracks.value.size, playlists.value.size, downloadedIds,
                onMenu = { menuTrack.value = it },
                onSettings = { showSettings.value = true },
            )
            3 -> DownloadsStudioScreen(
                browseState = browseState.value,
                playerState = playerState.value,
                downloadedEntities = downloadedEntities.value,
                onSelectFormat = viewModel::setPreferredDownloadFormat,
                onCancelActive = viewModel::cancelActiveDownload,
                onPlayOffline = { t, list -> viewModel.playerController.playTrack(t, list) },
                onOpenDownloadTrackMenu = { menuDownload.value = it },
                contentPadding = padding,
            )
            0 -> HomeScreen(
                browseState = browseState.value,
                playerState = playerState.value,
                moods = viewModel.moods,
                historyTracks = historyTracks.value,
                downloadedIds = downloadedIds,
                onSelectMood = viewModel::selectMood,
                onRetryHome = { viewModel.refreshHomeShelves() },
                onPlayTrack = { t, list -> viewModel.playerController.playTrack(t, list) },
                onStartRadio = viewModel.playerController::startRadioForTrack,
                onOpenTrackMenu = { menuTrack.value = it },
                onOpenSettings = { showSettings.value = true },
                contentPadding = padding,
            )
            else -> Box(Modifier.fillMaxSize().padding(padding))
        }
    }
    // A shared mix handed over by MainActivity.
    ImportMix(viewModel)

    // The track action sheet, for a track from any "more" button or a downloaded entity.
    val sheetTrack = menuTrack.value ?: menuDownload.value?.toTrack()
    if (sheetTrack != null) {
        val download = menuDownload.value ?: downloadedEntities.value.find { it.id == sheetTrack.id }
        val controller = viewModel.playerController
        TrackActionBottomSheet(
            track = sheetTrack,
            isFavorite = sheetTrack.id in likedIds.value,
            playlists = playlists.value,
            audioFormat = browseState.value.preferredDownloadFormat,
            isDownloaded = download != null,
            onPlay = { controller.playTrack(sheetTrack) },
            onAddToQueue = { controller.addToQueue(sheetTrack) },
            onPlayNext = { controller.playNext(sheetTrack) },
            onDownload = { viewModel.downloadTrack(sheetTrack, it) },
            onGoToArtist = { viewModel.submitSearch(sheetTrack.displayArtist); selectedTab.intValue = 1 },
            onAddToPlaylist = { viewModel.addTrackToPlaylist(it, sheetTrack) },
            onDismiss = { menuTrack.value = null; menuDownload.value = null; menuPlaylistId.value = null },
            onRemoveFromPlaylist = menuPlaylistId.value?.let { id -> { viewModel.removeTrackFromPlaylist(id, sheetTrack) } },
            onToggleLike = { viewModel.toggleLike(sheetTrack) },
            onStartRadio = { controller.startRadioForTrack(sheetTrack) },
            onDeleteDownload = download?.let { e ->
                {
                    viewModel.scheduleDeleteDownload(e)
                    scope.launch { showUndoDeleteSnackbar(snackbarHostState, e.toTrack(), viewModel, e) }
                }
            },
            onCreatePlaylist = { viewModel.createPlaylist(it, initialTrack = sheetTrack) },
        )
    }

    // The full player slides up over the shell (both sit in the theme surface's box) while the
    // dock slides away; back or its collapse control closes it.
    AnimatedVisibility(isPlayerExpanded.value, enter = slideInVertically { it } + fadeIn(), exit = slideOutVertically { it } + fadeOut()) {
        val controller = viewModel.playerController
        val track = playerState.value.currentTrack
        NowPlayingSheet(
            playerState = playerState.value,
            isLiked = track?.id in likedIds.value,
            onCollapse = { isPlayerExpanded.value = false },
            onPlayPause = controller::togglePlayPause,
            onPrevious = controller::skipPrevious,
            onNext = { controller.skipNext() },
            onSeek = controller::seekTo,
            onToggleShuffle = controller::toggleShuffle,
            onCycleRepeat = controller::cycleRepeatMode,
            onToggleLike = { track?.let(viewModel::toggleLike) },
            onOpenTrackMenu = { menuTrack.value = track },
            onDownload = { track?.let { viewModel.downloadTrack(it) } },
            onOpenSoundSettings = { showSettings.value = true },
            onJumpToIndex = controller::jumpToQueueIndex,
            onMoveItem = controller::moveQueueItem,
            onRemoveIndex = controller::removeFromQueue,
            onClearUpcoming = controller::clearUpcomingQueue,
            onSetPlaybackPreset = controller::setPlaybackPreset,
        )
    }
    BackHandler(enabled = isPlayerExpanded.value) { isPlayerExpanded.value = false }
    // Settings overlay over the tab content and the full player; back (system or its own button) closes it.
    if (showSettings.value) {
        val controller = viewModel.playerController
        BackHandler { showSettings.value = false }
        SettingsScreen(
            playerState = playerState.value,
            browseState = browseState.value,
            engineStatus = viewModel.engineStatus.collectAsState().value,
            onBack = { showSettings.value = false },
            onSetPlaybackPreset = controller::setPlaybackPreset,
            onApplyEqPreset = controller::applyEqPreset,
            onSetEqEnabled = controller::setEqualizerEnabled,
            onSetEqBand = controller::setEqBandLevel,
            onSetBassBoost = controller::setBassBoost,
            onSetSleepMinutes = controller::setSleepTimerMinutes,
            onSetSleepTrackEnd = controller::setSleepAtEndOfTrack,
            onSetQualityPreset = controller::setQualityPreset,
            onSetSponsorBlockEnabled = controller::setSponsorBlockEnabled,
            onSetAutoRadioEnabled = controller::setAutoRadioEnabled,
            onSetSponsorBlockRemoveOnDownload = viewModel::setSponsorBlockRemoveOnDownload,
            onUpdateYtDlp = { viewModel.triggerYtDlpUpdate("nightly") },
            onClearYtDlpCache = viewModel::clearYtDlpCache,
            contentPadding = WindowInsets.systemBars.asPaddingValues(),
        )
    }
    if (overlayOpen) Box(Modifier.fillMaxSize().navigationBarsPadding(), contentAlignment = Alignment.BottomCenter) { snackbarHost() }
}
