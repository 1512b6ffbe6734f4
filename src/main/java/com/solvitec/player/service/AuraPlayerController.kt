package com.solvitec.player.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.net.Uri
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.palette.graphics.Palette
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.solvitec.player.data.local.AuraDatabase
import com.solvitec.player.data.local.HistoryTrackEntity
import com.solvitec.player.data.local.LikedTrackEntity
import com.solvitec.player.data.ytdlp.YtDlpEngine
import com.solvitec.player.model.AudioQualityPreset
import com.solvitec.player.model.LyricsPayload
import com.solvitec.player.model.PlaybackPreset
import com.solvitec.player.model.ResolvedStream
import com.solvitec.player.model.Track
import com.solvitec.player.ui.Listening
import com.solvitec.player.widget.SolviTecWidgetProvider
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient

/**
 * Playback orchestrator: ExoPlayer, the playback service / media session,
 * queue policy delegation, stream resolution and the local library database.
 * UI reads state via [state]; mutations go through play/pause/skip APIs.
 */
class AuraPlayerController(
    private val appContext: Context,
    private val database: AuraDatabase,
    private val ytDlpEngine: YtDlpEngine
) {
    private val mainScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val ioScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val prefs = appContext.getSharedPreferences("aura_player_prefs", Context.MODE_PRIVATE)

    private var mediaControllerFuture: ListenableFuture<MediaController>? = null
    private var radioJob: Job? = null
    private var resolveJob: Job? = null
    private var lyricsJob: Job? = null
    private var sleepTimerJob: Job? = null
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    // Track waiting to be recorded in listening history once playback actually starts;
    // a repeat-one replay arms it again.
    private var pendingPlay: Track? = null

    private var currentArtworkBitmap: Bitmap? = null
    private val _artworkBitmap = MutableStateFlow<Bitmap?>(null)
    val artworkBitmap: StateFlow<Bitmap?> = _artworkBitmap.asStateFlow()

    private var queueState: QueueState = QueueState()

    /** Request headers per stream host, as reported by the resolver. */
    private val perHostHeaders = ConcurrentHashMap<String, Map<String, String>>()

    /** OkHttp client for streams; adds known per-host headers and a default User-Agent. */
    private val streamHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        // Cap each read so a dead connection errors out instead of hanging.
        .readTimeout(25, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .addInterceptor { chain ->
            val request = chain.request()
            val extraHeaders = perHostHeaders[request.url.host]
            val builder = request.newBuilder()
            extraHeaders?.forEach { (name, value) ->
                if (request.header(name) == null) builder.header(name, value)
            }
            if (request.header("User-Agent") == null) {
                builder.header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
                        "Chrome/126.0.0.0 Mobile Safari/537.36"
                )
            }
            chain.proceed(builder.build())
        }
        .build()

    val exoPlayer: ExoPlayer by lazy {
        // All HTTP goes through the OkHttp client above, so per-host headers and the
        // default User-Agent are applied to every stream request.
        val upstream = OkHttpDataSource.Factory(streamHttpClient)
        val dataSourceFactory = DefaultDataSource.Factory(appContext, upstream)
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

        // Buffer 15–45 s ahead; start after 0.5 s, resume after 1 s following a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 45_000, 500, 1000)
            .build()

        ExoPlayer.Builder(appContext)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
            .also { attachPlayerListeners(it) }
    }

    internal val _state = MutableStateFlow(
        PlayerUiState(
            qualityPreset = runCatching {
                AudioQualityPreset.valueOf(prefs.getString("quality_preset", AudioQualityPreset.HIFI_MAX.name)!!)
            }.getOrDefault(AudioQualityPreset.HIFI_MAX),
            sponsorBlockEnabled = prefs.getBoolean("sponsorblock_enabled", true),
            autoRadioEnabled = prefs.getBoolean("auto_radio_enabled", true)
        )
    )
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    /** Coil loader for album art. */
    private val imageLoader: ImageLoader = ImageLoader(appContext)

    /** Listening-stats store. */
    val listening = Listening(appContext)

    /** History and listening-stat writes run one at a time off the main thread. */
    private val historyScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())

    init {

        mainScope.launch {
            exoPlayer.volume = 1f
            while (isActive) {
                tickPlaybackProgress()
                delay(250)
            }
        }
    }

    fun hasNextTrack(): Boolean = queueState.hasNext || _state.value.autoRadioEnabled

    fun hasPreviousTrack(): Boolean = queueState.hasPrevious || exoPlayer.currentPosition > 3000L

    private fun syncQueueToUi() {
        _state.update { current ->
            current.copy(
                queue = queueState.items,
                currentIndex = queueState.currentIndex,
                userQueuedCount = queueState.userQueuedCount,
                shuffleEnabled = queueState.shuffleEnabled,
                repeatMode = queueState.repeatMode
            )
        }
    }

    // --- Public library APIs ---

    fun toggleLikeCurrentTrack() {
        val track = queueState.currentTrack ?: return
        ioScope.launch {
            val dao = database.dao()
            if (!dao.isLiked(track.id)) {
                dao.insertLiked(LikedTrackEntity.fromTrack(track))
                showBanner("Saved to Liked Songs")
            } else {
                dao.deleteLiked(track.id)
                showBanner("Removed from Liked Songs")
            }
        }
    }

    /** Wipe the on-device listening history (stats + recent-plays list). */
    fun clearListening() {
        historyScope.launch {
            listening.clear()
            database.dao().clearHistory()
            showBanner("Listening history cleared")
        }
    }

    /**
     * Playback of a track has started: mark it counted and clear the pending flag so
     * pause/resume within it doesn't count again, then record it in listening stats and
     * the recent-plays list.
     */
    private fun started(track: Track) {
        counted = true
        pendingPlay = null
        val now = System.currentTimeMillis()
        historyScope.launch {
            // Fault-isolated: a stats-write failure must never nuke the recent-plays list.
            runCatching { listening.record(now, track) }
                .onFailure { showBanner("Could not save listening stats") }
            val dao = database.dao()
            val existing = dao.getHistoryItem(track.id)
            dao.upsertHistory(
                HistoryTrackEntity(
                    id = track.id,
                    title = track.title,
                    artist = track.artist,
                    album = track.album,
                    durationSec = track.durationSec,
                    thumbnailUrl = track.highResThumbnail,
                    sourceUrl = track.resolvedWebUrl,
                    extractor = track.extractor,
                    viewCount = track.viewCount,
                    isVerifiedArtist = track.isVerifiedArtist,
                    playedAtMs = now,
                    playCount = (existing?.playCount ?: 0) + 1
                )
            )
        }
    }

    // --- ExoPlayer listeners ---

    private fun attachPlayerListeners(player: ExoPlayer) {
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) pendingPlay?.let { started(it) }
                // Playing again ends a run of failures, so a later error gets its retry.
                if (isPlaying) lastRetriedTrackId = null
                _state.update { it.copy(isPlaying = isPlaying) }
                SolviTecWidgetProvider.updateAllWidgets(
                    context = appContext,
                    isPlaying = isPlaying,
                    artwork = currentArtworkBitmap
                )
            }
            
            override fun onPlaybackStateChanged(playbackState: Int) {
                _state.update {
                    it.copy(
                        isBuffering = playbackState == Player.STATE_BUFFERING,
                        durationMs = player.duration.coerceAtLeast(0L)
                    )
                }
                if (playbackState == Player.STATE_ENDED) {
                    if (_state.value.sleepStopAtTrackEnd) {
                        _state.update { it.copy(sleepStopAtTrackEnd = false, bannerNotification = "Sleep timer paused playback") }
                        player.pause()
                    } else {
                        handleTrackEnded()
                    }
                }
            }

            override fun onAudioSessionIdChanged(audioSessionId: Int) {

                if (audioSessionId != C.AUDIO_SESSION_ID_UNSET && audioSessionId > 0) {
                    setupAudioEffects(audioSessionId)
                }
            }
            
            override fun onPlayerError(error: PlaybackException) {
                val track = queueState.currentTrack ?: return
                Log.e(TAG, "Playback error for ${track.title}", error)

                // A single failure may be transient or a stale cached URL: retry once with a
                // forced re-resolve. Only a second consecutive failure on the same track skips ahead.
                if (lastRetriedTrackId != track.id) {
                    lastRetriedTrackId = track.id
                    loadAndPlayCurrent(forceFreshResolve = true)
                } else {
                    showBanner("Skipped unavailable track")
                    skipNext(fromAutoEnd = false)
                }
            }
        })
    }

    // --- Streams ---

    fun playTrack(track: Track, contextQueue: List<Track> = listOf(track), autoStartRadio: Boolean = false) {
        lastRetriedTrackId = null
        val queueContext = if (autoStartRadio) listOf(track) else contextQueue
        queueState = QueueManager.playFromContext(queueState, track, queueContext)
        syncQueueToUi()
        loadAndPlayCurrent()
        if (autoStartRadio && _state.value.autoRadioEnabled) {
            fetchAndAppendRadio(track, announce = false)
        }
    }

    fun playNext(track: Track) {
        if (queueState.items.isEmpty() || queueState.currentIndex < 0) return playTrack(track, listOf(track), autoStartRadio = true)
        queueState = QueueManager.playNext(queueState, track)
        syncQueueToUi()
        showBanner("Playing next")
        prefetchTrackInBackground(track)
    }

    fun addToQueue(track: Track) {
        if (queueState.items.isEmpty() || queueState.currentIndex < 0) return playTrack(track, listOf(track), autoStartRadio = true)
        queueState = QueueManager.addToQueue(queueState, track)
        syncQueueToUi()
        showBanner("Added to queue")
        // Warm the link right away when a user track lands at the head of Next Up.
        if (queueState.userQueuedCount == 1) {
            prefetchTrackInBackground(track)
        }
    }

    fun removeFromQueue(index: Int) {
        queueState = QueueManager.removeAt(queueState, index)
        syncQueueToUi()
    }

    fun moveQueueItem(fromIndex: Int, toIndex: Int) {
        queueState = QueueManager.moveUpcomingItem(queueState, fromIndex, toIndex)
        syncQueueToUi()
        // Reordering changes what's up next — warm the new head's link.
        queueState.items.getOrNull(queueState.currentIndex + 1)?.let(::prefetchTrackInBackground)
    }

    fun clearUpcomingQueue() {
        queueState = QueueManager.clearUpcoming(queueState)
        syncQueueToUi()
        showBanner("Queue cleared")
    }

    fun jumpToQueueIndex(index: Int) {
        if (index !in queueState.items.indices) return
        lastRetriedTrackId = null
        queueState = QueueManager.jumpToIndex(queueState, index)
        syncQueueToUi()
        loadAndPlayCurrent()
    }

    fun startRadioForTrack(seedTrack: Track) {
        lastRetriedTrackId = null
        queueState = QueueManager.playFromContext(queueState, seedTrack, listOf(seedTrack))
        syncQueueToUi()
        loadAndPlayCurrent()
        fetchAndAppendRadio(seedTrack, announce = true)
    }

    fun prefetchHint(track: Track) {
        prefetchTrackInBackground(track)
    }

    private fun loadAndPlayCurrent(forceFreshResolve: Boolean = false) {
        val targetTrack = queueState.currentTrack ?: return
        resolveJob?.cancel()
        lyricsJob?.cancel()
        lastSkippedSegmentKey = null

        resolveJob = mainScope.launch {
            pendingPlay = null
            if (!forceFreshResolve) {
                counted = false
            }
            exoPlayer.stop()
            _state.update {
                it.copy(
                    currentTrack = targetTrack,
                    resolvedStream = null,
                    currentIndex = queueState.currentIndex,
                    userQueuedCount = queueState.userQueuedCount,
                    isResolvingStream = true,
                    positionMs = 0L,
                    durationMs = targetTrack.durationSec * 1000L,
                    lyrics = LyricsPayload(),
                    isLyricsLoading = true
                )
            }

            // Load the album art and palette in parallel with the stream resolve; the previous
            // track's art must not stand in for this one's, so its load ends with its resolveJob.
            currentArtworkBitmap = null
            val artworkJob = launch(Dispatchers.IO) { loadArtworkAndPalette(targetTrack) }

            try {
                // Prefer a downloaded copy of this track when its file still exists.
                val offlineRecord = withContext(Dispatchers.IO) {
                    database.dao().getDownload(targetTrack.id)
                }
                val playable = if (offlineRecord != null && File(offlineRecord.filePath).exists()) {
                    targetTrack.copy(localFilePath = offlineRecord.filePath)
                } else {
                    targetTrack
                }

                val qualityPreset = _state.value.qualityPreset
                val stream = ytDlpEngine.resolveAudioStream(playable, qualityPreset, forceFresh = forceFreshResolve)
                    ?: error("No playable stream for ${targetTrack.title}")

                if (queueState.currentTrack?.id != targetTrack.id) return@launch

                // Remember the request headers the stream's host needs.
                runCatching { Uri.parse(stream.streamUrl).host }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() && stream.httpHeaders.isNotEmpty() }
                    ?.let { perHostHeaders[it] = stream.httpHeaders }

                ensureForegroundServiceStarted()
                // Give the artwork up to 200 ms to arrive so it can be embedded in the item.
                withTimeoutOrNull(200L) { artworkJob.join() }
                val artworkBytes = currentArtworkBitmap?.let { bitmapToJpegBytes(it) }
                val mediaItem = buildMediaItem(stream.track, stream.streamUrl, artworkBytes)
                if (!counted) {
                    pendingPlay = stream.track
                }
                exoPlayer.setMediaItem(mediaItem)
                exoPlayer.playbackParameters = PlaybackParameters(
                    _state.value.playbackPreset.speed,
                    _state.value.playbackPreset.pitch
                )
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true

                queueState = QueueManager.updateTrackMetadata(queueState, stream.track)
                _state.update {
                    it.copy(
                        currentTrack = stream.track,
                        resolvedStream = stream,
                        queue = queueState.items,
                        currentIndex = queueState.currentIndex,
                        userQueuedCount = queueState.userQueuedCount,
                        isResolvingStream = false,
                        durationMs = (stream.track.durationSec * 1000L)
                            .coerceAtLeast(exoPlayer.duration.coerceAtLeast(0L))
                    )
                }

                // Once the artwork has loaded, push it into the playing item's metadata and the
                // widget; playback does not wait for it, and a skip cancels it with this job.
                launch {
                    artworkJob.join()
                    updateActiveNotificationArtwork(stream.track, currentArtworkBitmap?.let { bitmapToJpegBytes(it) })
                    SolviTecWidgetProvider.updateAllWidgets(appContext, artwork = currentArtworkBitmap)
                }

                // SponsorBlock segments only for 11-character YouTube video ids.
                if (_state.value.sponsorBlockEnabled && stream.track.id.length == 11) {
                    ioScope.launch {
                        val segments = runCatching { ytDlpEngine.fetchSponsorSegmentsAsync(stream.track.id) }
                            .getOrDefault(emptyList())
                        if (segments.isNotEmpty() && _state.value.currentTrack?.id == stream.track.id) {
                            _state.update { it.copy(resolvedStream = stream.copy(sponsorSegments = segments)) }
                        }
                    }
                }
                loadLyricsForCurrentTrack(stream.track, stream)

                // Prefetch the next queued track, or top up with radio when nothing follows (repeat
                // and shuffle have a next track of their own).
                val nextIdx = queueState.currentIndex + 1
                if (nextIdx in queueState.items.indices) {
                    prefetchTrackInBackground(queueState.items[nextIdx])
                } else if (_state.value.autoRadioEnabled && !queueState.hasNext) {
                    fetchAndAppendRadio(stream.track, announce = false)
                }
            } catch (e: Exception) {
                // A skip to another track cancels this job: that is no failure of this track.
                if (e is CancellationException) throw e
                Log.e(TAG, "Stream resolution failed for ${targetTrack.title}", e)
                _state.update { it.copy(isResolvingStream = false, isLyricsLoading = false) }
                showBanner("Couldn't play track — tap to retry")
            }
        }
    }

    /** Build a playable MediaItem with metadata and, when available, embedded JPEG artwork. */
    private fun buildMediaItem(
        track: Track,
        streamUrl: String,
        artworkBytes: ByteArray?
    ): MediaItem {
        val metadata = MediaMetadata.Builder()
            .setTitle(track.title)
            .setArtist(track.artist)
            .setAlbumTitle(track.album ?: "Trilox")
            .setArtworkUri(track.highResThumbnail.takeIf { it.isNotBlank() }?.let(Uri::parse))
            .apply {
                if (artworkBytes != null) setArtworkData(artworkBytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            }
            .build()
        return MediaItem.Builder()
            .setMediaId(track.id)
            .setUri(streamUrl)
            .setMediaMetadata(metadata)
            .build()
    }

    /** Re-stamp the playing MediaItem's metadata (and artwork) so the lock-screen /
     *  notification updates for the current track instead of lingering on a stale cover. */
    private fun updateActiveNotificationArtwork(track: Track, artworkBytes: ByteArray?) {
        runCatching {
            val item = exoPlayer.currentMediaItem ?: return
            val updated = item.mediaMetadata.buildUpon()
                .setTitle(track.title)
                .setArtist(track.artist)
                .setArtworkData(artworkBytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                .build()
            exoPlayer.replaceMediaItem(
                exoPlayer.currentMediaItemIndex,
                item.buildUpon().setMediaMetadata(updated).build()
            )
        }
    }

    /** Loads album art Bitmap for palette colors. */
    private suspend fun loadArtworkAndPalette(targetTrack: Track) {
        val thumbnailUrl = targetTrack.highResThumbnail
        if (thumbnailUrl.isBlank()) return
        runCatching {
            // 280px is enough for the palette.
            val request = ImageRequest.Builder(appContext)
                .data(thumbnailUrl)
                .allowHardware(false) // Palette needs a software bitmap
                .size(280)
                .build()
            val drawable = (imageLoader.execute(request) as? SuccessResult)
                ?.drawable as? BitmapDrawable ?: return@runCatching
            val bitmap = drawable.bitmap ?: return@runCatching
            currentArtworkBitmap = bitmap
            _artworkBitmap.value = bitmap

            // Vibrant and dark-muted colours, each with fallbacks
            val palette = Palette.from(bitmap).generate()
            val extractedVibrant = palette.getVibrantColor(
                palette.getDarkVibrantColor(
                    palette.getDominantColor(0xFF3E2D4C.toInt())
                )
            )
            val extractedDark = palette.getDarkMutedColor(
                palette.getMutedColor(0xFF211A2A.toInt())
            )

            _state.update {
                it.copy(
                    dominantColor = Color(extractedVibrant),
                    secondaryColor = Color(extractedDark)
                )
            }
        }
    }

    private fun bitmapToJpegBytes(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 88, stream)
        return stream.toByteArray()
    }

    /** Warm this track's stream link in the background; errors are ignored. */
    private fun prefetchTrackInBackground(track: Track) {
        ioScope.launch {
            runCatching {
                val qualityPreset = _state.value.qualityPreset
                ytDlpEngine.prefetchAudioStream(track, qualityPreset)
            }
        }
    }

    // --- Radio / Autoplay queue mixing ---

    private fun fetchAndAppendRadio(seedTrack: Track, announce: Boolean) {
        if (radioJob?.isActive == true) return
        radioJob = mainScope.launch {
            _state.update { it.copy(isRadioLoading = true) }
            val radioTracks = runCatching {
                ytDlpEngine.fetchRadioMix(seedTrack)
            }.getOrDefault(emptyList())
            
            val currentSize = queueState.items.size
            queueState = QueueManager.appendRadioTracks(queueState, radioTracks)
            val appendedCount = queueState.items.size - currentSize
            
            syncQueueToUi()
            _state.update { it.copy(isRadioLoading = false) }
            
            if (appendedCount > 0) {
                // A radio mix was appended — warm the new upcoming track (the seed is already playing).
                queueState.items.getOrNull(queueState.currentIndex + 1)?.let(::prefetchTrackInBackground)
                if (announce) showBanner("Radio mix queued")
            }
        }
    }

    private fun loadLyricsForCurrentTrack(track: Track, resolved: ResolvedStream) {
        lyricsJob?.cancel()
        lyricsJob = mainScope.launch {
            _state.update { it.copy(isLyricsLoading = true) }
            val payload = runCatching {
                ytDlpEngine.fetchLyrics(track, resolved)
            }.getOrDefault(LyricsPayload())
            if (_state.value.currentTrack?.id == track.id) {
                _state.update { it.copy(lyrics = payload, isLyricsLoading = false) }
            }
        }
    }

    // --- Progression and state syncs ---

    private fun tickPlaybackProgress() {
        val currentState = _state.value
        if (currentState.currentTrack == null || currentState.isResolvingStream) return

        val posMs = exoPlayer.currentPosition.coerceAtLeast(0L)
        val rawDuration = exoPlayer.duration
        val durMs = if (rawDuration > 0) rawDuration else (currentState.currentTrack.durationSec * 1000L)

        _state.update { it.copy(positionMs = posMs, durationMs = durMs) }

        // Skip a SponsorBlock segment the playhead is inside (once per segment), unless
        // it is within 400 ms of the segment's end.
        if (currentState.sponsorBlockEnabled && exoPlayer.isPlaying) {
            val segments = currentState.resolvedStream?.sponsorSegments.orEmpty()
            val inSegment = segments.firstOrNull { posMs >= it.startMs && posMs < it.endMs - 400L }
            if (inSegment != null) {
                val segmentKey = currentState.currentTrack.id + ":" + inSegment.startMs
                if (lastSkippedSegmentKey != segmentKey) {
                    lastSkippedSegmentKey = segmentKey
                    // A segment that reaches the last 1.5 s of the track: move to the next track
                    // instead of seeking to the end.
                    if (durMs > 0 && inSegment.endMs >= durMs - 1500L) {
                        skipNext(fromAutoEnd = false)
                    } else {
                        exoPlayer.seekTo(inSegment.endMs)
                        showBanner("Skipped non-music section")
                    }
                }
            }
        }
    }

    private var lastSkippedSegmentKey: String? = null
    private var lastRetriedTrackId: String? = null
    /** Whether the current track has already been recorded as a play; a forced re-resolve keeps it. */
    private var counted: Boolean = false

    private fun handleTrackEnded() {
        if (queueState.repeatMode == 1) {
            pendingPlay = _state.value.currentTrack
            exoPlayer.seekTo(0L)
            exoPlayer.play()
        } else {
            skipNext(fromAutoEnd = true)
        }
    }

    // --- Standard Playback Controls ---

    fun togglePlayPause() {
        if (queueState.currentTrack == null) return
        if (exoPlayer.isPlaying) {
            exoPlayer.pause()
        } else {
            // An idle player (e.g. after a failed or interrupted resolve) has nothing prepared;
            // resolve the track again instead of calling play().
            if (exoPlayer.playbackState == Player.STATE_IDLE) {
                loadAndPlayCurrent()
            } else {
                // An ended player plays again only after a seek: the track replays from its start.
                if (exoPlayer.playbackState == Player.STATE_ENDED) exoPlayer.seekTo(0L)
                exoPlayer.play()
            }
        }
    }

    fun seekTo(positionMs: Long) {
        exoPlayer.seekTo(positionMs.coerceAtLeast(0L))
        _state.update { it.copy(positionMs = positionMs.coerceAtLeast(0L)) }
    }

    fun skipNext(fromAutoEnd: Boolean = false) {
        val advanced = QueueManager.advanceNext(queueState)
        if (advanced != null) {
            lastRetriedTrackId = null
            queueState = advanced
            syncQueueToUi()
            loadAndPlayCurrent()
        } else {
            // Queue exhausted: fetch a radio mix and advance into it.
            val current = queueState.currentTrack
            if (_state.value.autoRadioEnabled && current != null) {
                mainScope.launch {
                    _state.update { it.copy(isRadioLoading = true) }
                    val radioTracks = runCatching {
                        ytDlpEngine.fetchRadioMix(current)
                    }.getOrDefault(emptyList())
                    // A track chosen meanwhile has its own queue: the mix was for the ended one.
                    if (queueState.currentTrack?.id != current.id) {
                        _state.update { it.copy(isRadioLoading = false) }
                        return@launch
                    }
                    val currentSize = queueState.items.size
                    queueState = QueueManager.appendRadioTracks(queueState, radioTracks)
                    val appendedCount = queueState.items.size - currentSize
                    _state.update { it.copy(isRadioLoading = false) }
                    if (appendedCount > 0) {
                        val readvanced = QueueManager.advanceNext(queueState)
                        if (readvanced != null) {
                            queueState = readvanced
                            syncQueueToUi()
                            loadAndPlayCurrent()
                        }
                    }
                }
            }
        }
    }

    fun skipPrevious() {
        if (exoPlayer.currentPosition > 3500L) {
            seekTo(0L)
        } else {
            val stepped = QueueManager.stepPrevious(queueState)
            if (stepped != null) {
                lastRetriedTrackId = null
                queueState = stepped
                syncQueueToUi()
                loadAndPlayCurrent()
            } else {
                seekTo(0L)
            }
        }
    }

    fun toggleShuffle() {
        queueState = QueueManager.toggleShuffle(queueState)
        syncQueueToUi()
        showBanner(if (queueState.shuffleEnabled) "Shuffle On" else "Shuffle Off")
    }

    fun cycleRepeatMode() {
        queueState = QueueManager.cycleRepeat(queueState)
        syncQueueToUi()
        val label = when (queueState.repeatMode) {
            1 -> "Repeat One"
            2 -> "Repeat All"
            else -> "Repeat Off"
        }
        showBanner(label)
    }

    // --- Quality and playback settings ---

    fun setQualityPreset(preset: AudioQualityPreset) {
        prefs.edit().putString("quality_preset", preset.name).apply()
        _state.update { it.copy(qualityPreset = preset) }
        showBanner("Audio quality: ${preset.label}")
    }

    fun setSponsorBlockEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("sponsorblock_enabled", enabled).apply()
        _state.update { it.copy(sponsorBlockEnabled = enabled) }
    }

    fun setAutoRadioEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("auto_radio_enabled", enabled).apply()
        _state.update { it.copy(autoRadioEnabled = enabled) }
    }

    fun setPlaybackPreset(preset: PlaybackPreset) {
        _state.update { it.copy(playbackPreset = preset) }
        exoPlayer.playbackParameters = PlaybackParameters(preset.speed, preset.pitch)
        showBanner(preset.label)
    }

    // --- Audio System Effects Hooks ---

    private fun setupAudioEffects(sessionId: Int) {
        runCatching {
            equalizer?.release()
            bassBoost?.release()

            val newEq = Equalizer(0, sessionId)
            newEq.enabled = _state.value.eqEnabled
            
            val newBass = BassBoost(0, sessionId)
            newBass.enabled = _state.value.eqEnabled
            if (newBass.strengthSupported) {
                newBass.setStrength(_state.value.bassBoostStrength.toShort())
            }

            equalizer = newEq
            bassBoost = newBass

            val range = newEq.bandLevelRange
            val minLevel = range[0].toInt()
            val maxLevel = range[1].toInt()

            val bands = (0 until newEq.numberOfBands).map { idx ->
                val index = idx.toShort()
                EqBandState(
                    index = idx,
                    centerFreqHz = newEq.getCenterFreq(index) / 1000,
                    levelMb = newEq.getBandLevel(index).toInt(),
                    minMb = minLevel,
                    maxMb = maxLevel
                )
            }

            val presets = (0 until newEq.numberOfPresets).map { idx ->
                newEq.getPresetName(idx.toShort())
            }

            _state.update {
                it.copy(
                    eqBands = bands,
                    eqPresets = presets
                )
            }
        }
    }

    fun setEqualizerEnabled(enabled: Boolean) {
        runCatching {
            if (equalizer == null && exoPlayer.audioSessionId > 0) {
                setupAudioEffects(exoPlayer.audioSessionId)
            }
            equalizer?.enabled = enabled
            bassBoost?.enabled = enabled
        }
        _state.update { it.copy(eqEnabled = enabled) }
    }

    fun setEqBandLevel(bandIndex: Int, levelMb: Int) {
        runCatching {
            val eq = equalizer ?: return
            val range = eq.bandLevelRange
            val clipped = levelMb.coerceIn(range[0].toInt(), range[1].toInt())
            eq.setBandLevel(bandIndex.toShort(), clipped.toShort())
            
            _state.update { current ->
                current.copy(
                    eqBands = current.eqBands.map {
                        if (it.index == bandIndex) it.copy(levelMb = clipped) else it
                    },
                    selectedEqPreset = "Custom"
                )
            }
        }
    }

    fun applyEqPreset(presetName: String) {
        runCatching {
            val eq = equalizer ?: return
            val targetIdx = (0 until eq.numberOfPresets).find { idx ->
                eq.getPresetName(idx.toShort()) == presetName
            } ?: return
            
            eq.usePreset(targetIdx.toShort())
            eq.enabled = true
            
            // Sync matching state levels
            val range = eq.bandLevelRange
            val bands = (0 until eq.numberOfBands).map { idx ->
                val index = idx.toShort()
                EqBandState(
                    index = idx,
                    centerFreqHz = eq.getCenterFreq(index) / 1000,
                    levelMb = eq.getBandLevel(index).toInt(),
                    minMb = range[0].toInt(),
                    maxMb = range[1].toInt()
                )
            }
            
            _state.update {
                it.copy(
                    eqEnabled = true,
                    eqBands = bands,
                    selectedEqPreset = presetName
                )
            }
        }
    }

    fun setBassBoost(strength: Int) {
        val clip = strength.coerceIn(0, 1000)
        runCatching {
            // Bass boost follows the effects switch, so turn the effects on first.
            if (!_state.value.eqEnabled) setEqualizerEnabled(true)
            bassBoost?.takeIf { it.strengthSupported }?.setStrength(clip.toShort())
        }
        _state.update { it.copy(bassBoostStrength = clip) }
    }

    // --- Sleep timer ---

    fun setSleepTimerMinutes(minutes: Int) {
        sleepTimerJob?.cancel()
        if (minutes <= 0) {
            _state.update { it.copy(sleepTimerRemainingSec = 0L, sleepStopAtTrackEnd = false) }
            showBanner("Sleep timer off")
            return
        }
        val targetSecs = minutes * 60L
        _state.update { it.copy(sleepTimerRemainingSec = targetSecs, sleepStopAtTrackEnd = false) }
        showBanner("Sleep timer: $minutes min")
        
        sleepTimerJob = mainScope.launch { runSleepTimer(this, targetSecs) }
    }

    fun setSleepAtEndOfTrack() {
        sleepTimerJob?.cancel()
        _state.update { it.copy(sleepTimerRemainingSec = 0L, sleepStopAtTrackEnd = true) }
        showBanner("Stopping after this song")
    }

    // --- Notification Banner tracker ---

    fun showBanner(message: String) {
        mainScope.launch {
            _state.update { it.copy(bannerNotification = message) }
            delay(2600)
            _state.update { current ->
                if (current.bannerNotification == message) current.copy(bannerNotification = null) else current
            }
        }
    }

    // --- Host Service runners ---

    private fun ensureForegroundServiceStarted() {
        runCatching {
            val serviceIntent = Intent(appContext, AuraPlaybackService::class.java)
            ContextCompat.startForegroundService(appContext, serviceIntent)
        }.onFailure {
            Log.w(TAG, "Foreground service start warning", it)
        }

        if (mediaControllerFuture == null) {
            runCatching {
                val token = SessionToken(appContext, ComponentName(appContext, AuraPlaybackService::class.java))
                val future = MediaController.Builder(appContext, token).buildAsync()
                future.addListener({
                    runCatching { future.get() }
                        .onFailure {
                            Log.w(TAG, "MediaController connection retry needed", it)
                            mediaControllerFuture = null
                        }
                }, ContextCompat.getMainExecutor(appContext))
                mediaControllerFuture = future
            }.onFailure {
                Log.w(TAG, "Could not bind MediaController", it)
            }
        }
    }

    companion object {
        private const val TAG = "AuraPlayerController"
    }
}
