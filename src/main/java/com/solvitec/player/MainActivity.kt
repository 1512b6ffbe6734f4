/*
 * The single activity: creates the view model and shows AuraRootApp inside the app theme.
 * AuraRootApp is the shell every screen sits in: the tab content, the bottom column
 * (AuraRootAppColumnContent: mini player dock over the tab bar) and the snackbar host that shows
 * the controller's banner messages.
 */
package com.solvitec.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.solvitec.player.data.local.DownloadedTrackEntity
import com.solvitec.player.model.Track
import com.solvitec.player.ui.AuraViewModel
import com.solvitec.player.ui.screens.HomeScreen
import com.solvitec.player.ui.theme.SolviTecTheme

class MainActivity : ComponentActivity() {
    private val viewModel: AuraViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { SolviTecTheme { AuraRootApp(viewModel) } }
    }
}

/** One bottom-bar tab; its index in the list is the value of the selected-tab state. */
class NavTab(val label: String, val icon: ImageVector)

@Composable
fun AuraRootApp(viewModel: AuraViewModel) {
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
    // The track whose action sheet is open (or the downloaded entity, from the downloads tab).
    val menuTrack = remember { mutableStateOf<Track?>(null) }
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
    // The controller clears the banner itself a few seconds after setting it.
    val banner = playerState.value.bannerNotification
    LaunchedEffect(banner) { banner?.let { snackbarHostState.showSnackbar(it) } }

    Scaffold(
        bottomBar = { AuraRootAppColumnContent(playerState, isPlayerExpanded, showSettings, viewModel, likedIds, tabs, selectedTab) },
        snackbarHost = { SnackbarHost(snackbarHostState, snackbar = ComposableSingletonsMainActivityKt.`lambda-1`) },
    ) { padding ->
        // One screen per tab index.
        when (selectedTab.intValue) {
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
}
