/*
 * Backs the browse, search, library and download screens by keeping one BrowseUiState in a
 * MutableStateFlow, which every action changes through atomic copy updates, and by exposing Room
 * DAO flows as StateFlows beside it. Network work goes through YtDlpEngine, and all feedback to
 * the user goes through the player controller's banner. A SharedPreferences file keeps the
 * download format, the SponsorBlock flag and recent searches across launches. The search, mood and
 * suggestion job fields let each new request cancel the one before it, and pendingDeleteJobs holds
 * the timers behind undoable download deletes. Construction reads cached home shelves first and
 * then starts a network refresh.
 */
package com.solvitec.player.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solvitec.player.AuraApplication
import com.solvitec.player.data.local.AuraDao
import com.solvitec.player.data.local.CachedShelfEntity
import com.solvitec.player.data.local.DownloadedTrackEntity
import com.solvitec.player.data.local.LikedTrackEntity
import com.solvitec.player.data.local.PlaylistEntity
import com.solvitec.player.data.local.PlaylistTrackEntity
import com.solvitec.player.data.ytdlp.EngineStatus
import com.solvitec.player.data.ytdlp.YtDlpEngine
import com.solvitec.player.model.ActiveDownload
import com.solvitec.player.model.DownloadAudioFormat
import com.solvitec.player.model.DownloadStatus
import com.solvitec.player.model.HomeShelf
import com.solvitec.player.model.MoodCategory
import com.solvitec.player.model.SearchFilter
import com.solvitec.player.model.Track
import com.solvitec.player.service.AuraPlayerController
import com.solvitec.player.service.PlayerUiState
import com.yausername.youtubedl_android.YoutubeDL
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class AuraViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast needs the running Application to be AuraApplication; any other subclass throws
     * ClassCastException while the view model is being built.
     */
    private val app = application as AuraApplication
    private val dao: AuraDao = app.database.dao()

    val ytDlpEngine: YtDlpEngine = app.ytDlpEngine
    val playerController: AuraPlayerController = app.playerController

    /**
     * A private file that holds the download format, the SponsorBlock flag and the recent-search
     * list, all read again on every construction.
     */
    private val prefs: SharedPreferences = app.getSharedPreferences("aura_browse_prefs", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets cached shelf JSON that has extra fields still decode instead of being
     * dropped.
     */
    private val json = Json { ignoreUnknownKeys = true }

    val engineStatus: StateFlow<EngineStatus> = ytDlpEngine.status

    val playerState: StateFlow<PlayerUiState> = playerController.state

    /**
     * WhileSubscribed(5_000) keeps the Room query running for five seconds after the last
     * collector leaves, so a quick resubscribe reuses it; until the first database emission,
     * collectors see the empty initial value.
     */
    val likedIds: StateFlow<Set<String>> = dao.observeLikedIds()
        .map { ids -> ids.toSet() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    val likedTracks: StateFlow<List<Track>> = dao.observeLikedTracks()
        .map { list -> list.map { it.toTrack() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val historyTracks: StateFlow<List<Track>> = dao.observeHistory()
        .map { list -> list.map { it.toTrack() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val downloadedEntities: StateFlow<List<DownloadedTrackEntity>> = dao.observeDownloads()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val playlists: StateFlow<List<PlaylistEntity>> = dao.observePlaylists()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Built from disk and live connectivity during construction, so this relies on app and prefs
     * above being set already, since Kotlin runs initializers in source order. valueOf throws on
     * an unknown stored name, and runCatching turns that into M4A.
     */
    private val _browseState = MutableStateFlow(
        BrowseUiState(
            isOffline = !checkHasNetwork(),
            recentSearches = loadRecentSearches(),
            preferredDownloadFormat = runCatching {
                DownloadAudioFormat.valueOf(prefs.getString("download_format", DownloadAudioFormat.M4A.name) ?: DownloadAudioFormat.M4A.name)
            }.getOrDefault(DownloadAudioFormat.M4A),
            sponsorBlockRemoveOnDownload = prefs.getBoolean("sb_remove_download", false)
        )
    )
    val browseState: StateFlow<BrowseUiState> = _browseState.asStateFlow()

    /**
     * Keyed by downloaded track id; each entry is the delayed delete job, so an undo or an
     * immediate commit can cancel the timer.
     */
    private val pendingDeleteJobs = ConcurrentHashMap<String, Job>()

    /**
     * Each field holds the last job of its kind, and starting a new one cancels the old one, so a
     * slow earlier response cannot overwrite newer state.
     */
    private var searchJob: Job? = null
    private var moodJob: Job? = null
    private var suggestJob: Job? = null

    /**
     * The "all" entry has an empty query and is never searched; selectMood treats it as clearing
     * the mood shelf.
     */
    val moods = listOf(
        MoodCategory("all", "For you", "", ""),
        MoodCategory("chill", "Chill & Lo-Fi", "chill lofi beats night drive audio", "https://i.ytimg.com/vi/dX3k_QDnzHE/hqdefault.jpg"),
        MoodCategory("bollywood", "Desi & Indie", "bollywood top songs arijit singh abhijeet srivastava", "https://i.ytimg.com/vi/5uEUPOCNazY/hqdefault.jpg"),
        MoodCategory("pop", "Global Pop", "top pop hits ariana grande the weeknd dua lipa", "https://i.ytimg.com/vi/1ekZEVeXwek/hqdefault.jpg"),
        MoodCategory("hiphop", "Hip-Hop", "hip hop rap hits travis scott post malone", "https://i.ytimg.com/vi/ApXoWvfEYVU/hqdefault.jpg"),
        MoodCategory("phonk", "Phonk & Drift", "brazilian drift phonk hits audio", "https://i.ytimg.com/vi/Rif-RTvmmss/hqdefault.jpg"),
        MoodCategory("workout", "Workout", "workout gym hype electronic music audio", "https://i.ytimg.com/vi/TUVcZfQe-Kw/hqdefault.jpg"),
        MoodCategory("synthwave", "Synthwave", "synthwave retrowave nightride electronic", "https://i.ytimg.com/vi/fHI8X4OXluQ/hqdefault.jpg"),
        MoodCategory("anime", "Anime & J-Pop", "anime openings jpop yoasobi kenshi yonezu", "https://i.ytimg.com/vi/FGBhQbmPwH8/hqdefault.jpg"),
        MoodCategory("rock", "Alt & Rock", "alternative rock linkin park coldplay arctic monkeys", "https://i.ytimg.com/vi/eVTXPUF4Oz4/hqdefault.jpg")
    )

    /**
     * Treats a missing ConnectivityManager as online. It reports offline when there is no active
     * network or no capabilities for it, and otherwise returns whether the network declares the
     * INTERNET capability.
     */
    fun checkHasNetwork(): Boolean {
        val conn = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (conn == null) return true
        val activeNetwork = conn.activeNetwork ?: return false
        val caps = conn.getNetworkCapabilities(activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Writes the result into isOffline as well as returning it, so every caller that checks
     * connectivity also refreshes the offline banner state.
     */
    private fun refreshConnectivityFlag(): Boolean {
        val has = checkHasNetwork()
        _browseState.update { it.copy(isOffline = !has) }
        return has
    }

    /**
     * Placed after _browseState and moods so that both exist when the load starts; properties
     * declared below this block are not yet set while it runs.
     */
    init {
        loadCachedHomeAndRefresh()
    }

    /**
     * Compose MutableState kept apart from BrowseUiState, so changes to it reach composables
     * without a browseState emission.
     */
    val pendingMix: MutableState<SharedMix?> = mutableStateOf(null)

    /**
     * On the IO dispatcher, reads each cached shelf row and skips rows whose JSON fails to decode.
     * Cached shelves are shown at once, then a refresh runs with force true only when nothing was
     * cached; with two of four shelves cached, for example, the refresh passes force false.
     */
    private fun loadCachedHomeAndRefresh() {
        viewModelScope.launch(Dispatchers.IO) {
            // These ids have to match the ids used in refreshHomeShelves, or cache rows would
            // never line up with the shelves they were saved for.
            val shelfIds = listOf("trending_global", "late_night_aura", "high_voltage", "timeless_icons")
            val cached = mutableListOf<HomeShelf>()
            for (id in shelfIds) {
                val entity = dao.getCachedShelf(id)
                if (entity != null) {
                    val shelf = runCatching { json.decodeFromString(HomeShelf.serializer(), entity.payloadJson) }.getOrNull()
                    if (shelf != null) cached.add(shelf)
                }
            }
            if (cached.isNotEmpty()) {
                _browseState.update { it.copy(homeShelves = cached) }
            }
            refreshHomeShelves(force = cached.isEmpty())
        }
    }

    fun refreshHomeShelves(force: Boolean = true) {
        // Returns early while a refresh is marked as running; the flag is set in the same atomic
        // step as the check, so a second quick call can't pass before the launch.
        if (_browseState.getAndUpdate { it.copy(isRefreshingHome = true) }.isRefreshingHome) return
        val hasNetwork = refreshConnectivityFlag()
        // Offline: clears the spinner and any error so that cached shelves stay on screen without
        // a failure message.
        if (!hasNetwork) {
            _browseState.update { it.copy(isRefreshingHome = false, homeError = null) }
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            _browseState.update { it.copy(isRefreshingHome = true, homeError = null) }
            val queries = listOf(
                Triple("trending_global", "Trending now", "top global music hits"),
                Triple("late_night_aura", "Late night listening", "the weeknd billie eilish sza frank ocean"),
                Triple("high_voltage", "Desi & indie picks", "sawaal abhijeet srivastava arijit singh anuv jain"),
                Triple("timeless_icons", "Timeless classics", "daft punk coldplay linkin park queen")
            )
            
            var succeeded = false
            // Starts from the shelves already shown, so a shelf that fails this round keeps its
            // previous version instead of disappearing.
            val currentShelves = _browseState.value.homeShelves.associateBy { it.id }.toMutableMap()
            
            // Shelves load one after another, and each one is published as soon as it arrives
            // rather than after all four.
            for ((id, title, query) in queries) {
                // A failing shelf is skipped so the others still load
                runCatching {
                    val shelfTracks = ytDlpEngine.searchTracks(query, SearchFilter.SONGS, force)

                    if (shelfTracks.isNotEmpty()) {
                        succeeded = true
                        // The subtitle is chosen by shelf id; any id not listed, such as
                        // timeless_icons, gets the last subtitle.
                        val subtitle = when (id) {
                            "trending_global" -> "Popular picks right now"
                            "late_night_aura" -> "Warm atmospheric vibes"
                            "high_voltage" -> "Fresh acoustic & indie melodies"
                            else -> "All-time favorites"
                        }
                        // Only the first ten results are kept on a shelf.
                        val shelf = HomeShelf(id, title, subtitle, shelfTracks.take(10))
                        currentShelves[id] = shelf

                        // Write-through cache
                        val payload = json.encodeToString(HomeShelf.serializer(), shelf)
                        dao.saveCachedShelf(CachedShelfEntity(id, payload))

                        // Progressively build ordered list
                        val orderedList = queries.mapNotNull { currentShelves[it.first] }
                        _browseState.update { it.copy(homeShelves = orderedList) }
                    }
                }
            }
            
            // An error shows only when no shelf loaded now and none existed before; if all four
            // searches fail but two cached shelves are shown, homeError stays null.
            _browseState.update {
                it.copy(
                    isRefreshingHome = false,
                    homeError = if (!succeeded && currentShelves.isEmpty()) "Couldn't load recommendations." else null
                )
            }
        }
    }

    /**
     * Records the selection first so the chip updates even when offline, then cancels any earlier
     * mood search so its late result cannot replace this one.
     */
    fun selectMood(mood: MoodCategory) {
        _browseState.update { it.copy(selectedMoodId = mood.id, moodError = null) }
        moodJob?.cancel()
        
        if (mood.id == "all") {
            _browseState.update { it.copy(moodTracks = emptyList(), isLoadingMood = false, moodError = null) }
            return
        }

        if (!refreshConnectivityFlag()) {
            _browseState.update { it.copy(isLoadingMood = false, moodError = "You're offline. Check your connection.") }
            return
        }

        // Runs on viewModelScope's default dispatcher; an empty result and a thrown error are told
        // apart, with different messages.
        moodJob = viewModelScope.launch {
            _browseState.update { it.copy(isLoadingMood = true, moodError = null) }
            runCatching {
                ytDlpEngine.searchTracks(mood.query, SearchFilter.SONGS)
            }.onSuccess { tracks ->
                _browseState.update { 
                    it.copy(
                        moodTracks = tracks,
                        isLoadingMood = false,
                        moodError = if (tracks.isEmpty()) "No songs found for ${mood.title}." else null
                    )
                }
            }.onFailure {
                // Another chip cancels this load: its message and spinner are not this job's.
                if (it is CancellationException) throw it
                _browseState.update { it.copy(isLoadingMood = false, moodError = "Couldn't load ${mood.title}. Tap to retry.") }
            }
        }
    }

    /**
     * The query is stored on every keystroke. Each call cancels the pending suggestion job, so the
     * 200 ms delay acts as a debounce: typing "abc" quickly leaves only the fetch for "abc". A
     * blank query resets results and suggestions but keeps the filter and recent searches.
     */
    fun onSearchQueryChange(newQuery: String) {
        _browseState.update { it.copy(searchQuery = newQuery, searchError = null) }
        suggestJob?.cancel()
        
        if (newQuery.isBlank()) {
            _browseState.update {
                it.copy(
                    searchSuggestions = emptyList(),
                    searchResults = emptyList(),
                    searchCorrectedQuery = null,
                    hasSearched = false,
                    searchError = null
                )
            }
            return
        }

        suggestJob = viewModelScope.launch {
            delay(200) // Debounce keystrokes
            // When offline, the fetch is skipped without any error, and earlier suggestions stay
            // as they were.
            if (!checkHasNetwork()) return@launch
            
            val suggestions = ytDlpEngine.fetchSearchSuggestions(newQuery)
            _browseState.update { it.copy(searchSuggestions = suggestions) }
        }
    }

    /**
     * The overrides let callers search a recent term or switch filter without first writing the
     * query into state. The term goes into recent searches before the connectivity check, so
     * offline attempts are saved too.
     */
    fun submitSearch(queryOverride: String? = null, filterOverride: SearchFilter? = null) {
        val query = queryOverride ?: _browseState.value.searchQuery
        val filter = filterOverride ?: _browseState.value.searchFilter
        val trimmed = query.trim()
        if (trimmed.isBlank()) return
        // A suggestion fetch still pending from the last keystroke would refill the list below.
        suggestJob?.cancel()

        saveRecentSearch(trimmed)
        
        if (!refreshConnectivityFlag()) {
            _browseState.update {
                it.copy(
                    searchQuery = trimmed,
                    searchFilter = filter,
                    searchSuggestions = emptyList(),
                    hasSearched = true,
                    isSearching = false,
                    searchError = "You're offline. Connect to the internet to search."
                )
            }
            return
        }

        // isSearching and hasSearched are set before the launch, so the UI shows the loading state
        // at once; old suggestions and the corrected query are cleared.
        _browseState.update {
            it.copy(
                searchQuery = trimmed,
                searchFilter = filter,
                searchSuggestions = emptyList(),
                searchCorrectedQuery = null,
                hasSearched = true,
                isSearching = true,
                searchError = null
            )
        }
        
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Any exception but this job's cancellation by a newer search or a clear collapses to
            // null and a single generic message; on success, correctedQuery carries the engine's
            // corrected spelling, if any.
            val resultsAndCorrected = runCatching {
                ytDlpEngine.searchTracksSmart(trimmed, filter)
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()

            if (resultsAndCorrected != null) {
                _browseState.update {
                    it.copy(
                        isSearching = false,
                        searchResults = resultsAndCorrected.tracks,
                        searchCorrectedQuery = resultsAndCorrected.correctedQuery,
                        searchError = null
                    )
                }
            } else {
                _browseState.update {
                    it.copy(isSearching = false, searchError = "Search failed. Check your connection and try again.")
                }
            }
        }
    }

    /**
     * The filter is always stored, but a search runs again only when there is a non-blank query to
     * search with.
     */
    fun setSearchFilter(filter: SearchFilter) {
        _browseState.update { it.copy(searchFilter = filter) }
        if (_browseState.value.searchQuery.isNotBlank()) {
            submitSearch(filterOverride = filter)
        }
    }

    /**
     * Cancels the running search and suggestion fetch so their results cannot fill the cleared
     * screen; the filter and recent searches are kept.
     */
    fun clearSearch() {
        searchJob?.cancel()
        suggestJob?.cancel()
        _browseState.update {
            it.copy(
                searchQuery = "",
                searchSuggestions = emptyList(),
                searchResults = emptyList(),
                searchCorrectedQuery = null,
                hasSearched = false,
                isSearching = false,
                searchError = null
            )
        }
    }

    /**
     * Uses the extractor text field unless a URL is passed, and writes the trimmed value back.
     * Earlier extracted tracks are cleared before the request so they don't show while the new
     * link loads. With autoPlayFirst, the first track plays with the whole list as its queue.
     */
    fun extractDirectUrl(urlOverride: String? = null, autoPlayFirst: Boolean = false) {
        val query = (urlOverride ?: _browseState.value.urlExtractorInput).trim()
        if (query.isBlank()) return
        
        if (!refreshConnectivityFlag()) {
            playerController.showBanner("You're offline")
            return
        }

        _browseState.update { it.copy(isExtractingUrl = true, urlExtractorInput = query, extractedUrlTracks = emptyList(), extractedUrlTitle = null) }
        viewModelScope.launch {
            runCatching {
                ytDlpEngine.extractUrlOrPlaylist(query)
            }.onSuccess { playlist ->
                _browseState.update {
                    it.copy(
                        isExtractingUrl = false,
                        extractedUrlTitle = playlist.title,
                        extractedUrlTracks = playlist.tracks
                    )
                }
                if (playlist.tracks.isEmpty()) {
                    playerController.showBanner("No playable songs found")
                } else if (autoPlayFirst) {
                    playerController.playTrack(playlist.tracks.first(), playlist.tracks)
                }
            }.onFailure {
                _browseState.update { it.copy(isExtractingUrl = false) }
                playerController.showBanner("Couldn't open that link")
            }
        }
    }

    /**
     * Creates a playlist named after the mix, with the first track's thumbnail as cover, then
     * inserts tracks with duplicate ids removed, keeping the first of each. addedAtMs is one
     * base time plus the index, so a base of 1000 gives 1000, 1001, 1002, with each row's time
     * rising in mix order.
     */
    fun saveMix(mix: SharedMix) {
        viewModelScope.launch(Dispatchers.IO) {
            val playlistId = dao.insertPlaylist(
                PlaylistEntity(
                    name = mix.title,
                    coverUrl = mix.tracks.first().highResThumbnail
                )
            )
            val offset = System.currentTimeMillis()
            mix.tracks.distinctBy { it.id }.forEachIndexed { idx, track ->
                dao.insertPlaylistTrack(
                    PlaylistTrackEntity(
                        playlistId = playlistId,
                        trackId = track.id,
                        title = track.title,
                        artist = track.artist,
                        album = null,
                        durationSec = track.durationSec,
                        thumbnailUrl = track.highResThumbnail,
                        sourceUrl = track.resolvedWebUrl,
                        extractor = track.extractor,
                        addedAtMs = offset + idx
                    )
                )
            }
            playerController.showBanner("Saved to your library")
        }
    }

    /**
     * Checks the database instead of likedIds, because that StateFlow may still hold its empty
     * initial value when nobody is collecting it.
     */
    fun toggleLike(track: Track) {
        viewModelScope.launch(Dispatchers.IO) {
            if (!dao.isLiked(track.id)) {
                dao.insertLiked(LikedTrackEntity.fromTrack(track))
                playerController.showBanner("Added to Liked songs")
            } else {
                dao.deleteLiked(track.id)
                playerController.showBanner("Removed from Liked songs")
            }
        }
    }

    /**
     * Blank names are ignored. With an initial track, the cover comes from that track and the
     * track is added by a second launched job, so the user sees "Added to playlist" instead of
     * "Created".
     */
    fun createPlaylist(name: String, description: String = "", initialTrack: Track? = null) {
        val clean = name.trim()
        if (clean.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            val newId = dao.insertPlaylist(
                PlaylistEntity(
                    name = clean,
                    description = description.trim(),
                    coverUrl = initialTrack?.highResThumbnail
                )
            )
            if (initialTrack != null) {
                addTrackToPlaylist(newId, initialTrack)
            } else {
                playerController.showBanner("Created '$clean'")
            }
        }
    }

    /**
     * Track rows are deleted before the playlist row, so no track row is left pointing at a
     * playlist that is gone.
     */
    fun deletePlaylist(playlistId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            dao.deleteAllTracksInPlaylist(playlistId)
            dao.deletePlaylist(playlistId)
            playerController.showBanner("Playlist deleted")
        }
    }

    /**
     * Each call builds a new Flow over the DAO query, so a caller that recomposes should keep the
     * returned flow rather than call this again.
     */
    fun observePlaylistTracks(playlistId: Long): Flow<List<Track>> {
        return dao.observePlaylistTracks(playlistId).map { list -> list.map { it.toTrack() } }
    }

    fun addTrackToPlaylist(playlistId: Long, track: Track) {
        viewModelScope.launch(Dispatchers.IO) {
            dao.insertPlaylistTrack(
                PlaylistTrackEntity(
                    playlistId = playlistId,
                    trackId = track.id,
                    title = track.title,
                    artist = track.artist,
                    album = track.album,
                    durationSec = track.durationSec,
                    thumbnailUrl = track.highResThumbnail,
                    sourceUrl = track.resolvedWebUrl,
                    extractor = track.extractor
                )
            )
            // Runs after the insert, so the playlist's cover can be taken from the track just
            // added.
            dao.updatePlaylistCoverIfEmpty(playlistId, track.highResThumbnail)
            playerController.showBanner("Added to playlist")
        }
    }

    /** The track sheet's "remove from playlist", for the playlist the track's row is shown in. */
    fun removeTrackFromPlaylist(playlistId: Long, track: Track) {
        viewModelScope.launch(Dispatchers.IO) {
            dao.removeTrackFromPlaylist(playlistId, track.id)
            playerController.showBanner("Removed from playlist")
        }
    }

    /**
     * apply() writes the preference in the background, and the state is updated at once so the UI
     * does not wait for the disk.
     */
    fun setPreferredDownloadFormat(format: DownloadAudioFormat) {
        prefs.edit().putString("download_format", format.name).apply()
        _browseState.update { it.copy(preferredDownloadFormat = format) }
    }

    fun setSponsorBlockRemoveOnDownload(enabled: Boolean) {
        prefs.edit().putBoolean("sb_remove_download", enabled).apply()
        _browseState.update { it.copy(sponsorBlockRemoveOnDownload = enabled) }
    }

    /**
     * Refuses when offline. A second request for a track that is still queued, extracting or
     * downloading is rejected, while completed, failed or canceled entries allow a retry. The
     * process id joins "aura-dl-", the track id and six characters of a random UUID, so each retry
     * of one track gets its own id.
     */
    fun downloadTrack(track: Track, formatOverride: DownloadAudioFormat? = null) {
        if (!refreshConnectivityFlag()) {
            playerController.showBanner("Connect to download songs")
            return
        }

        val targetFormat = formatOverride ?: _browseState.value.preferredDownloadFormat
        
        val existingDownload = _browseState.value.activeDownloads.find { 
            it.track.id == track.id && (it.status == DownloadStatus.QUEUED || it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.EXTRACTING)
        }
        if (existingDownload != null) {
            playerController.showBanner("Already downloading")
            return
        }
        // A removal still pending for this track would delete the new download's row: downloading
        // it again undoes that removal.
        undoDeleteDownload(track.id)

        val processId = "aura-dl-${track.id}-${UUID.randomUUID().toString().take(6)}"
        val active = ActiveDownload(
            processId = processId,
            track = track,
            format = targetFormat,
            statusLine = "Preparing...",
            status = DownloadStatus.EXTRACTING
        )
        
        // New downloads are put at the front, so the list runs newest first.
        _browseState.update { it.copy(activeDownloads = listOf(active) + it.activeDownloads) }
        playerController.showBanner("Downloading '${track.displayTitle}'")

        viewModelScope.launch(Dispatchers.IO) {
            // The SponsorBlock flag is read once when the job starts, so changing the setting
            // later does not affect a download already running.
            val removeSponsorSegments = _browseState.value.sponsorBlockRemoveOnDownload
            runCatching {
                // Each progress callback sets the status to DOWNLOADING; at 99 percent or more the
                // label becomes "Saving...", so a callback with 99.4 shows that label. On success
                // the file is recorded with its own extension, or the target format's when it has
                // none.
                ytDlpEngine.downloadTrackOffline(processId, track, targetFormat, removeSponsorSegments) { pct, etaSec, _ ->
                    updateActiveDownload(processId) { d ->
                        d.copy(
                            progress = pct,
                            etaSeconds = etaSec,
                            statusLine = if (pct >= 99f) "Saving..." else "Downloading...",
                            status = DownloadStatus.DOWNLOADING
                        )
                    }
                }
            }.onSuccess { file ->
                dao.upsertDownload(
                    DownloadedTrackEntity(
                        id = track.id,
                        title = track.title,
                        artist = track.artist,
                        album = track.album,
                        durationSec = track.durationSec,
                        thumbnailUrl = track.highResThumbnail,
                        sourceUrl = track.resolvedWebUrl,
                        extractor = track.extractor,
                        filePath = file.absolutePath,
                        formatExt = file.extension.ifBlank { targetFormat.ext },
                        fileSizeBytes = file.length()
                    )
                )
                // etaSeconds is reset and progress fixed at 100 so the finished entry shows no
                // time left.
                updateActiveDownload(processId) { it.copy(status = DownloadStatus.COMPLETED, progress = 100f, etaSeconds = 0L, statusLine = "Saved", outputPath = file.absolutePath) }
                playerController.showBanner("Downloaded '${track.displayTitle}'")
            }.onFailure { e ->
                 val isCancel = e.javaClass.simpleName.contains("Canceled", ignoreCase = true)
                 updateActiveDownload(processId) {
                     it.copy(
                         status = if (isCancel) DownloadStatus.CANCELED else DownloadStatus.FAILED,
                         statusLine = if (isCancel) "Canceled" else "Download failed"
                     )
                 }
                 if (!isCancel) {
                     playerController.showBanner("Download failed")
                 }
            }
        }
    }

    /**
     * Marks the entry canceled at once, so the UI updates without waiting for the engine's failure
     * to come back through downloadTrack.
     */
    fun cancelActiveDownload(processId: String) {
        ytDlpEngine.cancelDownload(processId)
        updateActiveDownload(processId) { it.copy(status = DownloadStatus.CANCELED, statusLine = "Canceled") }
    }

    /**
     * Gives a 5.2 second undo window. The id goes into pendingDeleteDownloadIds right away;
     * scheduling the same id again cancels the old timer and starts it over.
     */
    fun scheduleDeleteDownload(entity: DownloadedTrackEntity) {
        pendingDeleteJobs[entity.id]?.cancel()
        _browseState.update { it.copy(pendingDeleteDownloadIds = it.pendingDeleteDownloadIds + entity.id) }
        pendingDeleteJobs[entity.id] = viewModelScope.launch(Dispatchers.IO) {
            delay(5_200L)
            commitDeleteDownloadNow(entity)
        }
    }

    /**
     * Cancels the timer and shows the item again; once the delete has been committed, only the
     * pending id is removed.
     */
    fun undoDeleteDownload(entityId: String) {
        pendingDeleteJobs.remove(entityId)?.cancel()
        _browseState.update { it.copy(pendingDeleteDownloadIds = it.pendingDeleteDownloadIds - entityId) }
    }

    /**
     * When the timer job itself calls this, cancel() lands on a job that is already finishing, and
     * the delete runs in a new viewModelScope coroutine, so it still takes place.
     */
    fun commitDeleteDownloadNow(entity: DownloadedTrackEntity) {
        pendingDeleteJobs.remove(entity.id)?.cancel()
        viewModelScope.launch(Dispatchers.IO) {
            // A failed file deletion is ignored, and the database row and pending id are still
            // removed.
            runCatching { File(entity.filePath).delete() }
            dao.deleteDownload(entity.id)
            _browseState.update { it.copy(pendingDeleteDownloadIds = it.pendingDeleteDownloadIds - entity.id) }
        }
    }

    /**
     * Applies the transform inside one atomic update to the entry with a matching process id; an
     * id that is not in the list changes nothing.
     */
    private fun updateActiveDownload(processId: String, transform: (ActiveDownload) -> ActiveDownload) {
        _browseState.update { state ->
            val newList = state.activeDownloads.map { if (it.processId == processId) transform(it) else it }
            state.copy(activeDownloads = newList)
        }
    }

    /**
     * The name is upper-cased before matching, so "stable" picks STABLE, and any name not listed,
     * such as "beta", falls back to NIGHTLY.
     */
    fun triggerYtDlpUpdate(channelName: String) {
        val channel = when (channelName.uppercase()) {
            "STABLE" -> YoutubeDL.UpdateChannel.STABLE
            "MASTER" -> YoutubeDL.UpdateChannel.MASTER
            else -> YoutubeDL.UpdateChannel.NIGHTLY
        }
        viewModelScope.launch {
             val msg = ytDlpEngine.updateYtDlp(channel, false)
             playerController.showBanner(msg)
        }
    }

    /**
     * The engine returns a message string, which is shown as a banner whether the clear worked or
     * not.
     */
    fun clearYtDlpCache() {
        viewModelScope.launch {
            val msg = ytDlpEngine.clearSignatureCache()
            playerController.showBanner(msg)
        }
    }

    /**
     * The list is stored as one string joined by "|||"; an empty stored value splits into one
     * blank entry, which the filter removes.
     */
    private fun loadRecentSearches(): List<String> {
        val raw = prefs.getString("recent_searches", "") ?: ""
        return raw.split("|||").filter { it.isNotBlank() }
    }

    /**
     * Removes any case-insensitive match, puts the new term first and keeps ten. With ["Lofi",
     * "jazz"], saving "lofi" gives ["lofi", "jazz"].
     */
    private fun saveRecentSearch(q: String) {
        val current = _browseState.value.recentSearches.filterNot { it.equals(q, ignoreCase = true) }
        val next = (listOf(q) + current).take(10)
        prefs.edit().putString("recent_searches", next.joinToString("|||")).apply()
        _browseState.update { it.copy(recentSearches = next) }
    }

    /**
     * Removes only exact matches, unlike the case-insensitive removal in saveRecentSearch, and
     * persists the shortened list right away.
     */
    fun removeRecentSearch(q: String) {
        val current = _browseState.value.recentSearches.filter { it != q }
        prefs.edit().putString("recent_searches", current.joinToString("|||")).apply()
        _browseState.update { it.copy(recentSearches = current) }
    }
}

/*
 * Builds a fixed starter set of home-screen content entirely in memory, with no network, storage
 * or shared state. One function creates two lists of Track values and wraps each in a HomeShelf,
 * returning both in a list. Every track is marked remote and points at a hosted video page and
 * thumbnail, so playback and artwork depend on whatever later resolves those URLs.
 */

/**
 * Builds new Track and HomeShelf objects on every call rather than caching them, so callers may
 * hold or compare results without affecting later calls. Being internal, it is reachable only
 * inside this module.
 */
internal fun starterHomeShelves(): List<HomeShelf> {
    // Each duration is written as minutes times sixty plus seconds, for example 3L * 60L + 34L
    // gives 214, and the first entry's 200L + 4L gives 204, which is 3:24. The id string is copied
    // by hand into both thumbnailUrl and streamUrl, because nothing derives the URLs from the id,
    // so changing one means editing all three. One entry has a null album, so consumers must
    // handle a missing album.
    val trendingGlobal = listOf(
        Track(
            id = "fHI8X4OXluQ",
            title = "Blinding Lights",
            artist = "The Weeknd",
            album = "After Hours",
            durationSec = 200L + 4L,
            thumbnailUrl = "https://i.ytimg.com/vi/fHI8X4OXluQ/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=fHI8X4OXluQ",
            isRemote = true
        ),
        Track(
            id = "5uEUPOCNazY",
            title = "Sawaal",
            artist = "Abhijeet Srivastava",
            album = null,
            durationSec = 3L * 60L + 34L,
            thumbnailUrl = "https://i.ytimg.com/vi/5uEUPOCNazY/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=5uEUPOCNazY",
            isRemote = true
        ),
        Track(
            id = "1ekZEVeXwek",
            title = "Into You",
            artist = "Ariana Grande",
            album = "Dangerous Woman",
            durationSec = 4L * 60L + 15L,
            thumbnailUrl = "https://i.ytimg.com/vi/1ekZEVeXwek/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=1ekZEVeXwek",
            isRemote = true
        ),
        Track(
            id = "Rif-RTvmmss",
            title = "Starboy (feat. Daft Punk)",
            artist = "The Weeknd",
            album = "Starboy",
            durationSec = 3L * 60L + 51L,
            thumbnailUrl = "https://i.ytimg.com/vi/Rif-RTvmmss/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=Rif-RTvmmss",
            isRemote = true
        ),
        Track(
            id = "TUVcZfQe-Kw",
            title = "Levitating",
            artist = "Dua Lipa",
            album = "Future Nostalgia",
            durationSec = 3L * 60L + 23L,
            thumbnailUrl = "https://i.ytimg.com/vi/TUVcZfQe-Kw/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=TUVcZfQe-Kw",
            isRemote = true
        ),
        Track(
            id = "ApXoWvfEYVU",
            title = "Sunflower",
            artist = "Post Malone & Swae Lee",
            album = "Spider-Verse",
            durationSec = 2L * 60L + 42L,
            thumbnailUrl = "https://i.ytimg.com/vi/ApXoWvfEYVU/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=ApXoWvfEYVU",
            isRemote = true
        ),
        Track(
            id = "ygTZZpVkmKg",
            title = "After Hours",
            artist = "The Weeknd",
            album = "After Hours",
            durationSec = 6L * 60L + 2L,
            thumbnailUrl = "https://i.ytimg.com/vi/ygTZZpVkmKg/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=ygTZZpVkmKg",
            isRemote = true
        )
    )

    // Follows the same pattern as the first list with five entries, and 4L * 60L + 0L shows a
    // whole-minute track coming out as 240 seconds.
    val lateNight = listOf(
        Track(
            id = "dX3k_QDnzHE",
            title = "Midnight City",
            artist = "M83",
            album = "Hurry Up, We're Dreaming",
            durationSec = 4L * 60L + 4L,
            thumbnailUrl = "https://i.ytimg.com/vi/dX3k_QDnzHE/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=dX3k_QDnzHE",
            isRemote = true
        ),
        Track(
            id = "FGBhQbmPwH8",
            title = "One More Time",
            artist = "Daft Punk",
            album = "Discovery",
            durationSec = 5L * 60L + 21L,
            thumbnailUrl = "https://i.ytimg.com/vi/FGBhQbmPwH8/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=FGBhQbmPwH8",
            isRemote = true
        ),
        Track(
            id = "JGwWNGJdvx8",
            title = "Shape of You",
            artist = "Ed Sheeran",
            album = "Divide",
            durationSec = 4L * 60L + 23L,
            thumbnailUrl = "https://i.ytimg.com/vi/JGwWNGJdvx8/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=JGwWNGJdvx8",
            isRemote = true
        ),
        Track(
            id = "eVTXPUF4Oz4",
            title = "In The End",
            artist = "Linkin Park",
            album = "Hybrid Theory",
            durationSec = 3L * 60L + 37L,
            thumbnailUrl = "https://i.ytimg.com/vi/eVTXPUF4Oz4/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=eVTXPUF4Oz4",
            isRemote = true
        ),
        Track(
            id = "syFZfO_wfMQ",
            title = "Night Changes",
            artist = "One Direction",
            album = "Four",
            durationSec = 4L * 60L + 0L,
            thumbnailUrl = "https://i.ytimg.com/vi/syFZfO_wfMQ/hqdefault.jpg",
            streamUrl = "https://www.youtube.com/watch?v=syFZfO_wfMQ",
            isRemote = true
        )
    )

    // HomeShelf arguments are passed by position, so their order must match the constructor's
    // parameters. The shelves come out in this listed order, the seven-track list first and the
    // five-track list second.
    val shelves = listOf(
        HomeShelf("trending_global", "Trending now", "Popular picks right now", trendingGlobal),
        HomeShelf("late_night_aura", "Late night listening", "Warm atmospheric vibes", lateNight)
    )

    // Returns the read-only list from listOf as it is, so a caller that wants to reorder or extend
    // the shelves has to copy it first.
    return shelves
}
