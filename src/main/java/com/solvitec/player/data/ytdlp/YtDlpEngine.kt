/*
 * Wraps the yt-dlp Android library and a long-lived worker process to search, expand playlists and
 * radio mixes, resolve playable audio URLs, download and convert tracks, and gather lyrics and
 * search suggestions. Most public calls first await ensureInitialized, which initializes the
 * library and the optional ffmpeg and aria2c parts, publishes an EngineStatus through status, and
 * may schedule a background update. Lookups try mainWorker first and fall back to a one-shot
 * YoutubeDL.execute built from baseRequest. Both paths feed JSON into shared parsers that turn
 * entries into Track objects with cleaned titles and artists. Stream and search results live in
 * two concurrent maps, and clearSignatureCache empties both.
 */
package com.solvitec.player.data.ytdlp

import android.content.Context
import android.os.Environment
import android.util.Log
import com.solvitec.player.R
import com.solvitec.player.model.AudioQualityPreset
import com.solvitec.player.model.DownloadAudioFormat
import com.solvitec.player.model.LyricLine
import com.solvitec.player.model.LyricsPayload
import com.solvitec.player.model.ResolvedStream
import com.solvitec.player.model.SearchFilter
import com.solvitec.player.model.SponsorSegment
import com.solvitec.player.model.Track
import com.yausername.aria2c.Aria2c
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Wraps yt-dlp (youtubedl-android) for search, stream resolution, lyrics and offline downloads,
 * and exposes the engine's lifecycle state through [status].
 */
class YtDlpEngine(private val appContext: Context) {
    /**
     * Scope for fire-and-forget work such as warm-up and auto-update; the SupervisorJob keeps one
     * failing child from cancelling the others, and all of it runs on the IO dispatcher.
     */
    private val engineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes initialization so that concurrent callers run the library init at most once at a
     * time; the second status check inside the lock makes callers that waited return true without
     * initializing again.
     */
    private val initMutex = Mutex()
    /**
     * Completed by the first attempt that finishes, with true or false; the isCompleted guards
     * mean later attempts never change it.
     */
    private val initDeferred = CompletableDeferred<Boolean>()

    /**
     * Every update replaces the whole EngineStatus, usually through copy, so collectors of status
     * always see a complete snapshot rather than a half-updated one.
     */
    private val _status = MutableStateFlow(EngineStatus())
    val status: StateFlow<EngineStatus> = _status.asStateFlow()

    /**
     * Parser for yt-dlp and HTTP JSON: unknown keys are skipped, loosely formatted input is
     * accepted, and invalid values for declared fields fall back to their defaults instead of
     * failing.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Used for lyrics, caption and suggestion requests; a stalled server fails after about 8 s
     * when connecting or 12 s between reads, and every caller wraps the call in runCatching.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        // The JVM property trilox.webBase (e.g. "http://127.0.0.1:18765") sends the three web
        // services' requests to a local stand-in; unset, the real hosts are called.
        .addInterceptor { chain ->
            val base = System.getProperty("trilox.webBase")?.toHttpUrlOrNull()
            val url = chain.request().url
            if (base == null || url.host !in WEB_SERVICE_HOSTS) chain.proceed(chain.request())
            else chain.proceed(chain.request().newBuilder()
                .url(url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()).build())
        }
        .build()

    /**
     * Concurrent maps because several IO coroutines may read and write them at once;
     * clearSignatureCache is the only code shown here that empties them.
     */
    internal val streamCache = ConcurrentHashMap<String, ResolvedStream>()
    internal val searchCache = ConcurrentHashMap<String, SearchOutcome>()

    /**
     * Directory handed to yt-dlp through --cache-dir and to the worker; created on first access,
     * and clearSignatureCache deletes and recreates it.
     */
    private val cacheDir: File by lazy {
        File(appContext.cacheDir, "ytdlp-sig-cache").apply { mkdirs() }
    }

    /**
     * Built lazily, so no worker exists until the first warm-up or lookup touches it.
     */
    internal val mainWorker: YtDlpWorkerProcess by lazy {
        YtDlpWorkerProcess(appContext, "core", cacheDir)
    }

    /**
     * Starts initialization as soon as the engine is constructed; warm-up runs only when init
     * succeeded, so the worker never starts against a library that failed to initialize.
     */
    init {
        engineScope.launch {
            if (ensureInitialized()) {
                mainWorker.warmup()
            }
        }
    }

    /**
     * Fast path reads the status without locking; a failed attempt leaves initialized false, so
     * the next call tries the whole sequence again.
     */
    suspend fun ensureInitialized(): Boolean = withContext(Dispatchers.IO) {
        if (_status.value.initialized) return@withContext true
        initMutex.withLock {
            if (_status.value.initialized) return@withLock true
            try {
                // Only this call and the version lookup can abort initialization; ffmpeg and
                // aria2c failures are caught below and merely recorded as not ready.
                YoutubeDL.getInstance().init(appContext)
                // Runs on every attempt but copies only once per revision key, so normal starts
                // cost a single preference read.
                syncBundledYtDlp2026()
                val ffmpegReady = runCatching {
                    FFmpeg.getInstance().init(appContext); true
                }.getOrDefault(false)
                val aria2Ready = runCatching {
                    Aria2c.getInstance().init(appContext); true
                }.getOrDefault(false)
                // qjsReady only reports whether this native library file exists in the app's
                // native library directory; nothing loads it here.
                val nativeLib = File(appContext.applicationInfo.nativeLibraryDir, "libqjs.so")
                // Falls back from version to versionName to a fixed label, so the status message
                // always carries some version text.
                val version = YoutubeDL.getInstance().version(appContext)
                    ?: YoutubeDL.getInstance().versionName(appContext)
                    ?: "Latest"
                _status.value = EngineStatus(
                    initialized = true,
                    updating = false,
                    version = version,
                    ffmpegReady = ffmpegReady,
                    aria2cReady = aria2Ready,
                    qjsReady = nativeLib.exists(),
                    initializing = false,
                    userMessage = "Engine up to date ($version)",
                )
                if (!initDeferred.isCompleted) initDeferred.complete(true)
                // Auto-update runs at most once every three days. The timestamp is saved before
                // the update launches, so a failed update still waits out the full interval. With
                // no stored value the default 0 makes the difference huge, so the first successful
                // init on a device always triggers a check.
                val prefs = appContext.getSharedPreferences("aura_ytdlp_prefs", Context.MODE_PRIVATE)
                val lastUpdateCheck = prefs.getLong("last_auto_update_check", 0L)
                if (System.currentTimeMillis() - lastUpdateCheck >
                    TimeUnit.DAYS.toMillis(3)) {
                    prefs.edit()
                        .putLong("last_auto_update_check", System.currentTimeMillis())
                        .apply()
                    // Launched on engineScope so it outlives this call and runs after the mutex is
                    // released instead of holding up other callers.
                    engineScope.launch { runAutoUpdate(this@YtDlpEngine) }
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Init error", e)
                // On failure the previous version and readiness flags are kept; only initialized,
                // initializing, updating and the message change.
                _status.value = _status.value.copy(
                    initialized = false,
                    initializing = false,
                    updating = false,
                    userMessage = "Initialization issue: ${e.message ?: "retry"}",
                )
                if (!initDeferred.isCompleted) initDeferred.complete(false)
                false
            }
        }
    }

    /**
     * The preference key doubles as the revision marker, so a new key forces exactly one more
     * copy. A failed copy leaves the flag unset and is retried on the next init, and failures are
     * only logged, never thrown to ensureInitialized.
     */
    private fun syncBundledYtDlp2026() {
        // Copies the bundled yt-dlp binary over the library's copy once per bundled revision
        val prefs = appContext.getSharedPreferences("aura_ytdlp_prefs", Context.MODE_PRIVATE)
        val targetRev = "bundled_ytdlp_rev_20261212"
        if (prefs.getBoolean(targetRev, false)) return
        runCatching {
            // The destination is a fixed path under noBackupFilesDir, and the copy overwrites any
            // file already there.
            val binDir = File(File(appContext.noBackupFilesDir, "youtubedl-android"), "yt-dlp")
            binDir.mkdirs()
            val target = File(binDir, "yt-dlp")
            appContext.resources.openRawResource(R.raw.ytdlp).use { input ->
                FileOutputStream(target).use { output -> input.copyTo(output) }
            }
            prefs.edit().putBoolean(targetRev, true).apply()
            Log.i(TAG, "Synced fresh bundled yt-dlp 2026.12.12 binary")
        }.onFailure { Log.w(TAG, "Could not sync bundled yt-dlp binary", it) }
    }

    /**
     * The default channel is nightly. silent hides the "Checking" state and the failure message,
     * but a successful run still writes the new version and message into status.
     */
    suspend fun updateYtDlp(
        channel: YoutubeDL.UpdateChannel = YoutubeDL.UpdateChannel.NIGHTLY,
        silent: Boolean = false,
    ): String = withContext(Dispatchers.IO) {
        ensureInitialized()
        if (!silent) _status.value = _status.value.copy(updating = true, userMessage = "Checking for updates...")
        try {
            val result = YoutubeDL.getInstance().updateYoutubeDL(appContext, channel)
            val newVersion = YoutubeDL.getInstance().version(appContext)
                ?: YoutubeDL.getInstance().versionName(appContext)
                ?: _status.value.version
            if (result == YoutubeDL.UpdateStatus.DONE) {
                // This child of the withContext scope must finish before withContext returns, so
                // callers get the message only after refreshAfterUpdate has completed; it runs
                // only when the library reports DONE.
                launch { refreshAfterUpdate(this@YtDlpEngine) }
            }
            // The message is returned and also stored in status; any result other than DONE or
            // ALREADY_UP_TO_DATE counts as ready.
            val msg = when (result) {
                YoutubeDL.UpdateStatus.DONE -> "Updated engine to $newVersion"
                YoutubeDL.UpdateStatus.ALREADY_UP_TO_DATE -> "Already on latest ($newVersion)"
                else -> "Engine ready ($newVersion)"
            }
            _status.value = _status.value.copy(version = newVersion, updating = false, userMessage = msg)
            msg
        } catch (e: Exception) {
            if (!silent) _status.value = _status.value.copy(updating = false, userMessage = "Update unavailable right now")
            "Update unavailable right now"
        }
    }

    /**
     * Clears both in-memory caches and the on-disk yt-dlp cache, then recreates the directory so
     * the --cache-dir path in baseRequest still exists.
     */
    suspend fun clearSignatureCache(): String = withContext(Dispatchers.IO) {
        ensureInitialized()
        streamCache.clear()
        searchCache.clear()
        runCatching { cacheDir.deleteRecursively(); cacheDir.mkdirs() }
        // As a child of withContext, the rebuild must finish before "Cache cleared" reaches the
        // caller.
        launch { rebuildSignatureCache(this@YtDlpEngine) }
        "Cache cleared"
    }

    /**
     * Options shared by every one-shot call: the private cache directory, no warnings, user config
     * files ignored, no mtime copied from the server (so saved files carry the local write time),
     * and a 12 s socket timeout.
     */
    internal fun baseRequest(target: String): YoutubeDLRequest {
        return YoutubeDLRequest(target).apply {
            addOption("--cache-dir", cacheDir.absolutePath)
            addOption("--no-warnings")
            addOption("--ignore-config")
            addOption("--no-mtime")
            addOption("--socket-timeout", "12")
        }
    }

    /**
     * Thin wrapper that keeps only the track list from searchTracksSmart.
     */
    suspend fun searchTracks(
        rawQuery: String,
        filter: SearchFilter = SearchFilter.SONGS,
        forceRefresh: Boolean = false,
    ): List<Track> = searchTracksSmart(rawQuery, filter, forceRefresh).tracks

    suspend fun searchTracksSmart(
        rawQuery: String,
        filter: SearchFilter = SearchFilter.SONGS,
        forceRefresh: Boolean = false,
    ): SearchOutcome = withContext(Dispatchers.IO) { searchTracksSmartWork(rawQuery, this@YtDlpEngine, filter, forceRefresh) }

    /**
     * Asks the worker for at most 18 results. If that throws, short of a cancellation, it runs a
     * flat one-shot dump, and if that fails too the result is empty. Durations of 0 (unknown) are
     * kept, and otherwise only 35 to 5400 s pass: a 30 s clip is dropped, 3600 s is kept, 6000 s
     * is dropped. The fallback passes no result limit.
     */
    internal suspend fun executeSearchTarget(searchTarget: String): List<Track> {
        return runCatching {
            val dump = mainWorker.search(searchTarget, 18)
            parseEntriesArray(dump["entries"] as? JsonArray)
        }.getOrElse {
            if (it is CancellationException) throw it
            runCatching {
                val request = baseRequest(searchTarget)
                // --flat-playlist lists entries without resolving each one, -J prints a single
                // JSON document, and -i keeps going past entries that error.
                request.addOption("--flat-playlist")
                request.addOption("-J")
                request.addOption("-i")
                val response = YoutubeDL.getInstance().execute(request)
                parseEntriesFromDumpSingleJson(response.out)
            }.getOrDefault(emptyList())
        }.filter { it.durationSec == 0L || it.durationSec in 35L..5400L }
    }

    // ─── Playlist ───────────────────────────────────────────────────────────────

    suspend fun extractUrlOrPlaylist(url: String, maxItems: Int = 40): PlaylistExtractionResult = withContext(Dispatchers.IO) {
        // The worker path is tried first. The fallback is not wrapped, so its exceptions reach the
        // caller. It limits items with -I and, when the URL is a single video with no entries,
        // turns the root object itself into a one-track result.
        ensureInitialized()
        val clean = url.trim()
        runCatching {
            val dump = mainWorker.playlist(clean, maxItems)
            val title = dump["title"]?.jsonPrimitive?.contentOrNull ?: "Imported Playlist"
            val uploader = dump["uploader"]?.jsonPrimitive?.contentOrNull ?: "Playlist"
            val tracks = parseEntriesArray(dump["entries"] as? JsonArray)
            PlaylistExtractionResult(title, uploader, tracks)
        }.getOrElse {
            if (it is CancellationException) throw it
            val request = baseRequest(clean)
            request.addOption("--flat-playlist")
            // "1:$maxItems" selects items 1 through maxItems, so the default gives items 1 to 40.
            request.addOption("-I", "1:$maxItems")
            request.addOption("-J")
            request.addOption("-i")
            val response = YoutubeDL.getInstance().execute(request)
            val root = json.parseToJsonElement(response.out).jsonObject
            val entries = parseEntriesArray(root["entries"] as? JsonArray)
            // Title falls back from the root title to the first track's title to "Playlist"; the
            // uploader falls back to "Music".
            if (entries.isEmpty()) {
                listOfNotNull(parseTrackObject(root)).let { PlaylistExtractionResult(root["title"]?.jsonPrimitive?.contentOrNull ?: it.firstOrNull()?.title ?: "Playlist", root["uploader"]?.jsonPrimitive?.contentOrNull ?: "Music", it) }
            } else {
                PlaylistExtractionResult(root["title"]?.jsonPrimitive?.contentOrNull ?: entries.firstOrNull()?.title ?: "Playlist", root["uploader"]?.jsonPrimitive?.contentOrNull ?: "Music", entries)
            }
        }
    }

    suspend fun fetchRadioMix(seedTrack: Track, limit: Int = 14): List<Track> = withContext(Dispatchers.IO) {
        ensureInitialized()
        // An 11-character id is treated as a YouTube video id, and its RD mix list is fetched
        // through the worker; other ids go straight to the artist search.
        if (seedTrack.id.length == 11) {
            runCatching {
                val radioUrl = "https://www.youtube.com/watch?v=${seedTrack.id}&list=RD${seedTrack.id}"
                val dump = mainWorker.playlist(radioUrl, limit)
                // The seed itself is removed, so a mix that returned exactly limit entries
                // including the seed yields limit - 1 tracks.
                val entries = parseEntriesArray(dump["entries"] as? JsonArray).filter { it.id != seedTrack.id }
                // runCatching is inline, so this return leaves the whole withContext block; an
                // empty list or any exception falls through to the search below.
                if (entries.isNotEmpty()) return@withContext entries
            }
        }
        // Fallback: searches "<artist> songs", drops the seed and keeps at most limit results.
        searchTracks("${seedTrack.artist} songs", SearchFilter.SONGS)
            .filter { it.id != seedTrack.id }
            .take(limit)
    }

    // ─── Streaming ──────────────────────────────────────────────────────────────

    suspend fun prefetchAudioStream(track: Track, qualityPreset: AudioQualityPreset) =
        withContext(Dispatchers.IO) { prefetchAudioStreamWork(track, qualityPreset, this@YtDlpEngine) }

    suspend fun resolveAudioStream(
        track: Track,
        qualityPreset: AudioQualityPreset,
        forceFresh: Boolean = false,
    ): ResolvedStream? = withContext(Dispatchers.IO) {
        // The resolution itself is delegated; this wrapper only moves it onto the IO dispatcher.
        resolveAudioStreamWork(track, qualityPreset, forceFresh, this@YtDlpEngine)
    }

    /**
     * A top-level url means yt-dlp already picked one format. Otherwise the last entry in
     * requested_formats, or else formats, with a non-blank URL and acodec not "none" is used; an
     * entry without an acodec field also qualifies. Returns null when no URL is found.
     */
    internal fun parseResolvedStream(track: Track, root: JsonObject): ResolvedStream? {
        var url = root["url"]?.jsonPrimitive?.contentOrNull ?: ""
        var headers = root["http_headers"] as? JsonObject
        var acodec = root["acodec"]?.jsonPrimitive?.contentOrNull ?: ""
        var ext = root["ext"]?.jsonPrimitive?.contentOrNull ?: ""
        // abr defaults to 160 when absent and is truncated, so 129.5 becomes 129.
        var abr = root["abr"]?.jsonPrimitive?.doubleOrNull?.toInt() ?: 160

        if (url.isBlank()) {
            val formatList = (root["requested_formats"] as? JsonArray) ?: (root["formats"] as? JsonArray)
            val audioFmt = formatList?.filterIsInstance<JsonObject>()
                ?.lastOrNull { o ->
                    val u = o["url"]?.jsonPrimitive?.contentOrNull
                    !u.isNullOrBlank() && (o["acodec"]?.jsonPrimitive?.contentOrNull != "none")
                }
            if (audioFmt != null) {
                url = audioFmt["url"]?.jsonPrimitive?.contentOrNull ?: ""
                // Headers, codec, extension and bitrate from the chosen format override the root
                // values only where the format supplies them.
                headers = audioFmt["http_headers"] as? JsonObject ?: headers
                audioFmt["acodec"]?.jsonPrimitive?.contentOrNull?.let { acodec = it }
                audioFmt["ext"]?.jsonPrimitive?.contentOrNull?.let { ext = it }
                audioFmt["abr"]?.jsonPrimitive?.doubleOrNull?.let { abr = it.toInt() }
            }
        }

        if (url.isBlank()) return null
        // Only header and subtitle entries whose values are JSON primitives with content are kept,
        // and a missing object gives an empty map.
        val requestHeaders = headers
            ?.mapNotNull { (key, value) -> value.jsonPrimitive.contentOrNull?.let { key to it } }
            ?.toMap() ?: emptyMap()
        // fetchLyrics reads the human_json3 and auto_json3 keys of this map.
        val subUrls = (root["subtitle_urls"] as? JsonObject)
            ?.mapNotNull { (key, value) -> value.jsonPrimitive.contentOrNull?.let { key to it } }
            ?.toMap() ?: emptyMap()
        val enriched = enrichTrackFromFullInfo(track, root)
        // Worked examples: acodec "mp4a.40.2" gives "mp4a", and "opus" stays "opus". A blank codec
        // falls back to ext, such as "webm", and both blank give "opus".
        val codec = acodec.substringBefore('.').ifBlank { ext.ifBlank { "opus" } }

        // A bitrate of 0 or below is reported as 160.
        return ResolvedStream(
            track = enriched,
            streamUrl = url,
            httpHeaders = requestHeaders,
            codec = codec,
            container = ext.ifBlank { "audio" },
            bitrateKbps = if (abr > 0) abr else 160,
            subtitleUrls = subUrls,
            description = root["description"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        )
    }

    // ─── Extras ────────────────────────────────────────────────────────────────

    suspend fun fetchSponsorSegmentsAsync(videoId: String): List<SponsorSegment> =
        withContext(Dispatchers.IO) { fetchSponsorSegmentsWork(videoId, this@YtDlpEngine) }

    /**
     * Tries the lyrics service first and keeps its result unless it reports itself empty. Next
     * come human captions, then automatic captions, each needing at least 4 timed lines, so a
     * caption track with only a cue or two is ignored. Otherwise the result is an empty
     * LyricsPayload.
     */
    suspend fun fetchLyrics(track: Track, resolvedStream: ResolvedStream?): LyricsPayload =
        withContext(Dispatchers.IO) {
            fetchLrclibLyrics(track)?.takeIf { !it.isEmpty }?.let { return@withContext it }
            resolvedStream?.subtitleUrls?.get("human_json3")?.let { url ->
                val synced = parseYoutubeJson3Subtitles(url)
                if (synced.size >= 4) return@withContext LyricsPayload(synced, source = "Synced")
            }
            resolvedStream?.subtitleUrls?.get("auto_json3")?.let { url ->
                val synced = parseYoutubeJson3Subtitles(url)
                if (synced.size >= 4) return@withContext LyricsPayload(synced, source = "Auto-Synced")
            }
            LyricsPayload()
        }

    suspend fun downloadTrackOffline(
        processId: String,
        track: Track,
        format: DownloadAudioFormat,
        removeSponsorSegments: Boolean,
        onProgress: (Float, Long, String) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        ensureInitialized()
        val targetDir = getOfflineMusicDir()
        // The base name is "artist - title" with illegal characters replaced, cut to 90
        // characters, or the track id when that leaves nothing. For example, artist "AC/DC" and
        // title "Rock?" become "AC_DC - Rock_".
        val baseName = sanitizeFileName("${track.artist} - ${track.title}")
            .take(90)
            .ifBlank { track.id }
        // yt-dlp fills in the id and the final extension, so with an mp3 format the example above
        // ends as "AC_DC - Rock_ [id].mp3".
        val outputTemplate = "${targetDir.absolutePath}/$baseName [%(id)s].%(ext)s"
        val request = baseRequest(track.resolvedWebUrl).apply {
            addOption("--no-playlist")
            addOption("--no-js-runtimes")
            addOption("--extractor-args", "youtube:player_client=visionos,android_vr;skip=dash,translated_subs")
            // Prefers the best audio-only m4a, then any best audio, then the best combined format;
            // -x then extracts the audio and converts it to format.ext at the top quality setting
            // 0.
            addOption("-f", "ba[ext=m4a]/ba/b")
            addOption("-x")
            addOption("--audio-format", format.ext)
            addOption("--audio-quality", "0")
            addOption("--embed-metadata")
            addOption("--embed-thumbnail")
            addOption("--convert-thumbnails", "jpg")
            // Fills meta_artist from the first entry of artists, else artist, else uploader, else
            // empty, so the embedded artist tag follows that order.
            addOption("--parse-metadata", "%(artists.0,artist,uploader|)s:%(meta_artist)s")
            // aria2c is used only when its init succeeded in ensureInitialized.
            if (_status.value.aria2cReady) addOption("--downloader", "http,https:libaria2c.so")
            if (removeSponsorSegments) addOption("--sponsorblock-remove", "music_offtopic,sponsor")
            // --newline puts each progress update on its own line, which keeps the progress
            // callback reporting while the download runs.
            addOption("--newline")
            // --print below implies --quiet, which hides progress; --progress brings it back.
            addOption("--progress")
            addOption("-o", outputTemplate)
            // Prints the final path after post-processing and the move to the output location; the
            // stdout scan below depends on it.
            addOption("--print", "after_move:filepath")
        }
        // processId is what cancelDownload later uses to destroy this process; progress is clamped
        // to 0..100 before it reaches the caller.
        val response = YoutubeDL.getInstance().execute(request, processId) { progress, eta, line ->
            onProgress(progress.coerceIn(0f, 100f), eta, line)
        }
        val stdout = response.out
        // The last printed path that exists on disk is the final file
        val pathFromPrint = stdout.lineSequence().map { it.trim() }
            .filter { it.isNotBlank() }
            .lastOrNull { File(it).exists() }
            ?.let { File(it) }
        if (pathFromPrint != null) return@withContext pathFromPrint
        // Fallback when no printed path exists: the newest file whose name contains the id or
        // starts with the base name. If none is found, error throws IllegalStateException.
        targetDir.listFiles()
            ?.filter { it.isFile && (it.name.contains(track.id) || it.name.startsWith(baseName)) }
            ?.maxByOrNull { it.lastModified() }
            ?: error("Saved audio file not found")
    }

    /**
     * Returns false when the library reports no such process or the call throws.
     */
    fun cancelDownload(processId: String): Boolean =
        runCatching { YoutubeDL.getInstance().destroyProcessById(processId) }.getOrDefault(false)

    suspend fun fetchSearchSuggestions(query: String): List<String> = withContext(Dispatchers.IO) {
        fetchSearchSuggestionsWork(query, this@YtDlpEngine)
    }

    /**
     * Expects a top-level JSON array whose second element lists suggestion strings, and keeps the
     * first 7 of them. Any HTTP or parse failure, or an array shorter than 2, gives an empty list.
     */
    internal fun fetchSearchSuggestionsRaw(query: String): List<String> = runCatching {
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        val req = Request.Builder()
            .url("https://suggestqueries.google.com/complete/search?client=firefox&ds=yt&q=$encoded")
            .header("User-Agent", "Mozilla/5.0")
            .build()
        httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@use emptyList()
            val arr = json.parseToJsonElement(resp.body?.string().orEmpty()).jsonArray
            if (arr.size < 2) return@use emptyList()
            arr[1].jsonArray.mapNotNull { it.jsonPrimitive.contentOrNull }.take(7)
        }
    }.getOrDefault(emptyList())

    /**
     * Prefers a folder under the public Downloads directory. mkdirs returns false when the folder
     * already exists, hence the exists check. If the folder can't be created or written, for
     * example without storage access, it falls back to the app-specific Music folder.
     */
    fun getOfflineMusicDir(): File {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val publicDir = File(downloads, "SolviTec")
        val usePublic = runCatching { publicDir.mkdirs() || publicDir.exists() }.getOrDefault(false)
        if (usePublic && publicDir.canWrite()) return publicDir
        return File(appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "SolviTec").apply { mkdirs() }
    }

    // ─── Shared parsers ─────────────────────────────────────────────────────────

    internal fun parseEntriesFromDumpSingleJson(rawOut: String): List<Track> {
        // yt-dlp output may contain other lines before the dump; this takes the first line
        // starting with "{", which relies on -J printing the whole document on one line.
        val jsonBlock = rawOut.lineSequence().firstOrNull { it.trimStart().startsWith("{") } ?: return emptyList()
        return runCatching {
            val root = json.parseToJsonElement(jsonBlock).jsonObject
            parseEntriesArray(root["entries"] as? JsonArray)
        }.getOrDefault(emptyList())
    }

    /**
     * Nested playlists, meaning entries that carry their own entries, are expanded in place
     * recursively. Non-object elements and entries that parseTrackObject rejects are dropped, and
     * a null array gives an empty list.
     */
    private fun parseEntriesArray(entries: JsonArray?): List<Track> {
        entries ?: return emptyList()
        return entries.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            if (obj.containsKey("entries")) {
                parseEntriesArray(obj["entries"] as? JsonArray)
            } else {
                parseTrackObject(obj)?.let { listOf(it) }
            }
        }.flatten()
    }

    /**
     * Needs an id and a title, preferring track over title. Deleted or private placeholders and
     * upcoming live streams are rejected with null.
     */
    private fun parseTrackObject(obj: JsonObject): Track? {
        val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return null
        val rawTitle = obj["track"]?.jsonPrimitive?.contentOrNull ?: obj["title"]?.jsonPrimitive?.contentOrNull ?: return null
        if (rawTitle.equals("[Deleted video]", true) || rawTitle.equals("[Private video]", true)) return null
        val status = obj["live_status"]?.jsonPrimitive?.contentOrNull
        if (status == "is_upcoming") return null

        // The artist falls back through artist, the first of artists, channel and uploader, and
        // finally "Artist".
        val rawArtist = obj["artist"]?.jsonPrimitive?.contentOrNull
            ?: (obj["artists"] as? JsonArray)?.firstOrNull()?.jsonPrimitive?.contentOrNull
            ?: obj["channel"]?.jsonPrimitive?.contentOrNull
            ?: obj["uploader"]?.jsonPrimitive?.contentOrNull
            ?: "Artist"

        val cleaned = cleanMusicTitleAndArtist(rawTitle, rawArtist)
        // Duration is read as a double and truncated, so 213.7 becomes 213, and a missing duration
        // is 0, which the search filter keeps. A missing webpage URL is built from an 11-character
        // id or left empty.
        return Track(
            id = id,
            title = cleaned.first,
            artist = cleaned.second,
            album = obj["album"]?.jsonPrimitive?.contentOrNull,
            durationSec = obj["duration"]?.jsonPrimitive?.doubleOrNull?.toLong() ?: 0L,
            thumbnailUrl = selectBestThumbnail(obj, id),
            sourceUrl = obj["webpage_url"]?.jsonPrimitive?.contentOrNull
                ?: obj["url"]?.jsonPrimitive?.contentOrNull
                ?: if (id.length == 11) "https://www.youtube.com/watch?v=$id" else "",
            extractor = obj["ie_key"]?.jsonPrimitive?.contentOrNull ?: "Youtube",
            viewCount = obj["view_count"]?.jsonPrimitive?.longOrNull ?: 0L,
            isVerifiedArtist = obj["channel_is_verified"]?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }

    /**
     * Overrides title and artist only when the full info has both. Album and thumbnail are taken
     * when present, and duration only when above 0; otherwise the base track's values stay.
     */
    private fun enrichTrackFromFullInfo(base: Track, root: JsonObject): Track {
        val rawTitle = root["track"]?.jsonPrimitive?.contentOrNull
        val rawArtist = root["artist"]?.jsonPrimitive?.contentOrNull
            ?: (root["artists"] as? JsonArray)?.firstOrNull()?.jsonPrimitive?.contentOrNull
        // Title and artist are only taken over when both are present
        val titleAndArtist = if (!rawTitle.isNullOrBlank() && !rawArtist.isNullOrBlank()) {
            rawTitle.trim() to cleanArtistSuffix(rawArtist)
        } else {
            base.title to base.artist
        }
        return base.copy(
            title = titleAndArtist.first,
            artist = titleAndArtist.second,
            album = root["album"]?.jsonPrimitive?.contentOrNull ?: base.album,
            durationSec = root["duration"]?.jsonPrimitive?.doubleOrNull?.toLong()
                ?.takeIf { it > 0L } ?: base.durationSec,
            thumbnailUrl = selectBestThumbnail(root, base.id).ifBlank { base.highResThumbnail },
        )
    }

    /**
     * Uses the thumbnail field when it is an http URL. Otherwise it takes the widest array entry
     * with an http URL, ranking entries without a width as 0. An 11-character id then gets a built
     * i.ytimg URL, and anything else returns an empty string.
     */
    private fun selectBestThumbnail(obj: JsonObject, id: String): String {
        val thumb = obj["thumbnail"]?.jsonPrimitive?.contentOrNull ?: ""
        if (thumb.startsWith("http")) return thumb

        val thumbnails = obj["thumbnails"] as? JsonArray
        val bestInArray = thumbnails?.filterIsInstance<JsonObject>()
            ?.sortedByDescending { it["width"]?.jsonPrimitive?.longOrNull ?: 0L }
            ?.mapNotNull { it["url"]?.jsonPrimitive?.contentOrNull }
            ?.firstOrNull { it.startsWith("http") }
            .orEmpty()
        if (bestInArray.isNotBlank()) return bestInArray
        if (id.length == 11) return "https://i.ytimg.com/vi/$id/hq720.jpg"
        return ""
    }

    /**
     * "Name - Topic" becomes "Name" and "NameVEVO" becomes "Name"; when stripping leaves nothing,
     * as for an artist of exactly "VEVO", the trimmed original is kept.
     */
    private fun cleanArtistSuffix(raw: String): String {
        return raw.trim()
            .removeSuffix(" - Topic")
            .removeSuffix("VEVO")
            .trim()
            .ifBlank { raw.trim() }
    }

    private fun cleanMusicTitleAndArtist(rawTitle: String, rawArtist: String): Pair<String, String> {
        var artist = cleanArtistSuffix(rawArtist)
        var title = rawTitle
        // Removes bracketed tags anywhere in the title, so "Tune (Official Music Video) [HD]"
        // becomes "Tune".
        val bracketTagPattern = Regex("\\s*[\\(\\[](Official\\s*(Music\\s*)?(Audio|Video|Visualizer|Lyric\\s*Video|HD|4K)|Full\\s*(Audio\\s*)?(Video\\s*)?Song|Audio|Lyrics?|HD|HQ|4K\\s*Remaster)[\\)\\]]", RegexOption.IGNORE_CASE)
        title = bracketTagPattern.replace(title, "").trim()
        // For "Tune Official Video | Singer | Label", the first part loses its trailing tag and
        // becomes the title. The second part replaces the artist only when the channel name looks
        // like a label (Records, Music, " and ", or one more label name).
        if (title.contains(" | ")) {
            val parts = title.split(" | ").map { it.trim() }.filter { it.isNotBlank() }
            if (parts.size >= 2) {
                val first = parts[0]
                val second = parts[1]
                val cleanedFirst = first.replace(Regex("\\s*(Official\\s*(Music\\s*)?(Video|Audio)|Full\\s*(Video\\s*)?Song|Lyrical\\s*Video)$", RegexOption.IGNORE_CASE), "").trim()
                if (cleanedFirst.length >= 2) {
                    title = cleanedFirst
                    if (artist.contains("Records", true) || artist.contains("T-Series", true) || artist.contains("Music", true) || artist.contains(" and ", true)) {
                        artist = second.take(40)
                    }
                }
            }
        }

        // Splits "Left - Right" when the dash starts at index 2..45; in "Band - Tune" it sits at
        // index 4. The right side always becomes the title when it has 2+ characters. The left
        // side replaces the artist only if it matches the current artist or the channel looks like
        // a label or a "- Topic" channel, checked on the raw name.
        val dashIdx = title.indexOf(" - ")
        if (dashIdx in 2..45) {
            val left = title.substring(0, dashIdx).trim()
            val right = title.substring(dashIdx + 3).trim()
            if (right.length >= 2) {
                val knownArtist = artist.equals(left, ignoreCase = true)
                val likelyBrandArtist = artist.contains("Records", true) || artist.contains("Music", true) || rawArtist.endsWith("- Topic")
                if (knownArtist || likelyBrandArtist) {
                    artist = left
                }
                title = right
            }
        }

        // Guards against cleaning that empties everything: the raw title or "Artist" is used
        // instead.
        return title.ifBlank { rawTitle } to artist.ifBlank { "Artist" }
    }

    /**
     * Reads json3 captions: each event needs a tStartMs and segs, whose utf8 texts are joined with
     * newlines turned into spaces. Blank lines or a lone note symbol are dropped, and lines are
     * sorted by start time. Any failure gives an empty list.
     */
    private fun parseYoutubeJson3Subtitles(url: String): List<LyricLine> = runCatching {
        val req = Request.Builder().url(url).build()
        httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@use emptyList()
            val body = json.parseToJsonElement(resp.body?.string().orEmpty()).jsonObject
            val events = body["events"] as? JsonArray ?: return@use emptyList()
            events.mapNotNull { element ->
                val e = element as? JsonObject ?: return@mapNotNull null
                val start = e["tStartMs"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
                val segs = e["segs"] as? JsonArray ?: return@mapNotNull null
                val text = segs.mapNotNull { (it as? JsonObject)?.get("utf8")?.jsonPrimitive?.contentOrNull }
                    .joinToString("")
                    .replace("\n", " ")
                    .trim()
                if (text.isBlank() || text == "♪") null else LyricLine(start, text)
            }.sortedBy { it.timeMs }
        }
    }.getOrDefault(emptyList())

    /**
     * Searches the lyrics service for "artist title" and prefers the first result with synced
     * lyrics, else the first result. It returns parsed synced lines with plain text kept
     * alongside, or plain text alone. Null means neither was found or the request failed.
     */
    private fun fetchLrclibLyrics(track: Track): LyricsPayload? = runCatching {
        val q = URLEncoder.encode("${track.artist} ${track.title}", "UTF-8")
        val req = Request.Builder()
            .url("https://lrclib.net/api/search?q=$q")
            .header("User-Agent", "SolviTec/2.0 (Android)")
            .build()
        httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            val arr = json.parseToJsonElement(resp.body?.string().orEmpty()).jsonArray
            val best = arr.filterIsInstance<JsonObject>()
                .firstOrNull { !it["syncedLyrics"]?.jsonPrimitive?.contentOrNull.isNullOrBlank() }
                ?: arr.firstOrNull() as? JsonObject
                ?: return@use null
            val synced = best["syncedLyrics"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val plain = best["plainLyrics"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val parsedSynced = parseLrcText(synced)
            when {
                parsedSynced.isNotEmpty() -> LyricsPayload(parsedSynced, plain, "Synced")
                plain.isNotBlank() -> LyricsPayload(plainText = plain, source = "Lyrics")
                else -> null
            }
        }
    }.getOrNull()

    /**
     * Reads the first [mm:ss.xx] tag on each line and scales the fraction by its digit count.
     * "[01:23.4]" gives 60000 + 23000 + 400 = 83400 ms, ".45" gives 450 ms, ".456" gives 456 ms
     * and no fraction gives 0. Lines with no text after the tag are dropped, and the result is
     * sorted by time.
     */
    internal fun parseLrcText(lrc: String): List<LyricLine> {
        if (lrc.isBlank()) return emptyList()
        val regex = Regex("\\[(\\d{1,2}):(\\d{2})(?:\\.(\\d{1,3}))?](.*)")
        return lrc.lineSequence().mapNotNull { line ->
            val m = regex.find(line.trim()) ?: return@mapNotNull null
            val min = m.groupValues[1].toLongOrNull() ?: 0L
            val sec = m.groupValues[2].toLongOrNull() ?: 0L
            val frac = m.groupValues[3]
            val ms = when (frac.length) {
                1 -> (frac.toLongOrNull() ?: 0L) * 100
                2 -> (frac.toLongOrNull() ?: 0L) * 10
                3 -> frac.toLongOrNull() ?: 0L
                else -> 0L
            }
            val text = m.groupValues[4].trim()
            if (text.isBlank()) null else LyricLine(min * 60_000 + sec * 1_000 + ms, text)
        }.toList().sortedBy { it.timeMs }
    }

    /**
     * Replaces characters not allowed in file names with underscores and collapses whitespace runs
     * into single spaces.
     */
    internal fun sanitizeFileName(input: String): String =
        input.replace(Regex("[\\\\/:*?\"<>|]"), "_").replace(Regex("\\s+"), " ").trim()

    companion object {
        // Log tag shared by the init, sync and error messages above.
        private const val TAG = "YtDlpEngine"
        // Suggestions, LRCLIB lyrics and SponsorBlock: the hosts trilox.webBase redirects.
        private val WEB_SERVICE_HOSTS = setOf("suggestqueries.google.com", "lrclib.net", "sponsor.ajay.app")
    }
}
