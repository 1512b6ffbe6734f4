/*
 * Exercises each public job of the application's YtDlpEngine end to end under Robolectric: search,
 * suggestions, stream resolution and its cache, lyrics, sponsor segments, playlist import, radio
 * mixes, offline download and its cancel, updates and cache clearing. StandIns starts once per
 * class, and before each test the network is given and awaitEngine must report the engine ready.
 * Every suspend job goes through run, which blocks the test thread with the engine as receiver, so
 * each assertion sees a finished result and calls happen strictly in order.
 */
package com.solvitec.player

import androidx.test.core.app.ApplicationProvider
import com.solvitec.player.data.ytdlp.YtDlpEngine
import com.solvitec.player.model.AudioQualityPreset
import com.solvitec.player.model.DownloadAudioFormat
import com.solvitec.player.model.SearchFilter
import com.yausername.youtubedl_android.YoutubeDL
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each job of the yt-dlp engine, through the real AuraApplication's engine on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class EngineJobsTest {
    /**
     * Getters rather than stored fields, so every use reads the application and engine current at
     * that moment.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AuraApplication>()
    private val engine get() = app.ytDlpEngine

    companion object {
        /** Up before the first test's app starts: its engine init fetches the update at once. */
        @BeforeClass @JvmStatic fun web() = StandIns.start()
    }

    @Before fun up() {
        // Network first, then the test fails at once if awaitEngine returns false, so no job runs
        // on an engine that never finished starting.
        StandIns.giveNetwork()
        assertTrue(StandIns.awaitEngine())
    }

    @After fun down() = StandIns.endProcess()

    /**
     * runBlocking returns the block's value and rethrows its exception, so a failing job fails the
     * test directly.
     */
    private fun <T> run(block: suspend YtDlpEngine.() -> T): T = runBlocking { engine.block() }
    /**
     * Throws NoSuchElementException when the search finds nothing, which fails the calling test.
     */
    private fun find(query: String) = run { searchTracks(query) }.first()

    @Test fun initReportsVersionReadyFlagsAndTheWorkerAnswers() {
        val s = engine.status.value
        assertTrue(s.initialized && !s.initializing)
        assertEquals(YoutubeDL.getInstance().version(app), s.version)
        assertTrue(s.ffmpegReady)
        // Compares with the file's presence either way, so the check holds whether or not the
        // native library is installed.
        assertEquals(File(app.applicationInfo.nativeLibraryDir, "libaria2c.so").exists(), s.aria2cReady)
        // A raw worker search for ytsearch1 must come back with exactly one element in its entries
        // array.
        assertEquals(1, run { mainWorker.search("ytsearch1:tidewater", 1) }["entries"]!!.jsonArray.size)
    }

    @Test fun searchWithEachFilterGivesCleanedCatalogTracks() {
        for (filter in SearchFilter.entries) {
            val tracks = run { searchTracks("copperline", filter) }
            // filter.name is the assertion message, so a failure names the filter that broke.
            assertEquals(filter.name, setOf("Freeway Hymn", "Dust Halo"), tracks.map { it.title }.toSet())
            assertTrue(tracks.all { it.artist == "Copperline" && it.sourceUrl.endsWith("watch?v=${it.id}") })
        }
    }

    @Test fun searchWithoutMatchIsEmptyAndMisspeltQueryIsCorrected() {
        // A query matching nothing yields no tracks and no correction, while "coperline" is
        // corrected to "copperline" and returns that artist's tracks.
        val none = run { searchTracksSmart("qwxz vbnm") }
        assertTrue(none.tracks.isEmpty())
        assertNull(none.correctedQuery)
        val fixed = run { searchTracksSmart("coperline") }
        assertEquals("copperline", fixed.correctedQuery)
        assertTrue(fixed.tracks.isNotEmpty() && fixed.tracks.all { it.artist == "Copperline" })
    }

    @Test fun suggestionsAreAtMostSevenCompletions() {
        val list = run { fetchSearchSuggestions("st") }
        // A two-letter prefix gives exactly seven suggestions, each with a word starting "st"; a
        // one-letter prefix gives none.
        assertEquals(7, list.size)
        assertTrue(list.toString(), list.all { s -> s.split(' ').any { it.startsWith("st") } })
        assertTrue(run { fetchSearchSuggestions("s") }.isEmpty())
    }

    @Test fun streamResolvesToAPlayableUrlThenComesFromTheCacheOrPrefetch() {
        val track = find("tidewater")
        val stream = run { resolveAudioStream(track, AudioQualityPreset.BALANCED) }!!
        assertTrue(stream.streamUrl, stream.streamUrl.startsWith("${StandIns.webBase}/audio/${track.id}.wav"))
        assertTrue(stream.httpHeaders.containsKey("User-Agent"))
        assertEquals("pcm_s16le" to "wav", stream.codec to stream.container)
        assertEquals(128, stream.bitrateKbps)
        assertEquals("Tidewater" to "Nova Harbor", stream.track.title to stream.track.artist)
        // Reads bytes 0 to 3 only; "RIFF" is the start of a WAV header, so the URL serves real
        // audio.
        val head = Request.Builder().url(stream.streamUrl).header("Range", "bytes=0-3").build()
        assertEquals("RIFF", engine.httpClient.newCall(head).execute().use { it.body!!.string() })
        // assertSame, not assertEquals: a second resolve with the same preset must return the
        // cached object itself.
        assertSame(stream, run { resolveAudioStream(track, AudioQualityPreset.BALANCED) })
        run { prefetchAudioStream(track, AudioQualityPreset.HIFI_MAX) }
        // Prefetch stores its result in streamCache under "<id>:<preset name>", and the later
        // resolve must hand back that same instance.
        val warmed = engine.streamCache["${track.id}:HIFI_MAX"]!!
        assertSame(warmed, run { resolveAudioStream(track, AudioQualityPreset.HIFI_MAX) })
    }

    @Test fun lyricsSyncedPlainCaptionsAndNone() {
        val synced = run { fetchLyrics(find("tidewater"), null) }
        assertTrue(synced.isSynced && synced.source == "Synced" && synced.syncedLines.size == 8)
        assertEquals(synced.syncedLines.sortedBy { it.timeMs }, synced.syncedLines)
        assertEquals("Salt on the window, the harbor lights hum", synced.syncedLines.first().text)
        val plain = run { fetchLyrics(find("glass lanterns"), null) }
        assertTrue(!plain.isSynced && plain.source == "Lyrics" && plain.plainText.startsWith("Hang the glass lanterns"))
        val river = find("riverstone")
        // Captions need the resolved stream as the second argument; with null the first two tracks
        // still give synced and plain lyrics.
        val captions = run { fetchLyrics(river, resolveAudioStream(river, AudioQualityPreset.BALANCED)) }
        assertEquals("Auto-Synced" to 6, captions.source to captions.syncedLines.size)
        assertTrue(run { fetchLyrics(find("dust halo"), null) }.isEmpty)
    }

    @Test fun sponsorSegmentsForATrackThatHasThemAndNoneOtherwise() {
        val segs = run { fetchSponsorSegmentsAsync("Gf6tUz2mWo8") }
        // Segment times are in milliseconds, 9 s becoming 9_000.
        assertEquals(listOf(0L to 9_000L, 95_000L to 110_000L), segs.map { it.startMs to it.endMs })
        assertEquals(listOf("Intro/Sponsor", "Non-Music Section"), segs.map { it.title })
        assertTrue(run { fetchSponsorSegmentsAsync("pK2mVd8sLq0") }.isEmpty())
    }

    @Test fun playlistUrlImportsTitleUploaderAndTracks() {
        val list = run { extractUrlOrPlaylist("https://www.youtube.com/playlist?list=PLtrx-night-drive-0001") }
        assertEquals("Night Drive" to "Harbor Radio Curators", list.title to list.uploader)
        assertEquals(8, list.tracks.size)
        assertEquals("Tidewater", list.tracks.first().title)
    }

    @Test fun radioMixGivesRelatedTracksWithoutTheSeed() {
        val seed = find("tidewater")
        val mix = run { fetchRadioMix(seed) }
        // The mix is 3 to 13 tracks long and never contains the seed itself.
        assertTrue(mix.size in 3..13)
        assertTrue(mix.none { it.id == seed.id })
    }

    @Test fun downloadInEachFormatReportsProgressAndPlaysFromTheFile() {
        val track = find("late tram")
        for (format in DownloadAudioFormat.entries) {
            val progress = mutableListOf<Float>()
            // Each format gets its own job id, "dl-" plus the format name, and the callback
            // records every progress value.
            val file = run { downloadTrackOffline("dl-${format.name}", track, format, false) { p, _, _ -> progress += p } }
            assertEquals(engine.getOfflineMusicDir(), file.parentFile)
            assertEquals("Ember Quarter - Late Tram (Interlude) [${track.id}].${format.ext}", file.name)
            // More than two progress reports, and the last must be exactly 100.
            assertTrue(progress.size > 2 && progress.last() == 100f)
            // A track copy carrying localFilePath must resolve to the file's URI with the format's
            // extension as container.
            val local = run { resolveAudioStream(track.copy(localFilePath = file.path), AudioQualityPreset.BALANCED) }!!
            assertEquals(file.toURI().toString() to format.ext, local.streamUrl to local.container)
        }
    }

    @Test fun cancelStopsARunningDownload() {
        // Set only for this test and cleared in finally, so no later test inherits it.
        System.setProperty("trilox.limitRate", "100K")
        try {
            val track = find("late tram")
            val started = CompletableDeferred<Unit>()
            val error = runBlocking {
                // Started on Dispatchers.IO so the runBlocking thread stays free to await the
                // first progress report and cancel.
                val job = async(Dispatchers.IO) {
                    // runCatching keeps the cancellation exception as a value for the checks
                    // below.
                    runCatching { engine.downloadTrackOffline("dl-cancel", track, DownloadAudioFormat.M4A, false) { _, _, _ -> started.complete(Unit) } }
                }
                started.await()
                // cancelDownload must return true for a job id that is still running.
                assertTrue(engine.cancelDownload("dl-cancel"))
                job.await().exceptionOrNull()
            }
            // The view model tells a cancel from a failure by this name.
            assertTrue("$error", error!!.javaClass.simpleName.contains("Canceled"))
            // No finished ".m4a" file with the bracketed id may be left behind after the cancel.
            assertTrue(engine.getOfflineMusicDir().listFiles()!!.none { it.name.endsWith("].m4a") })
        } finally {
            System.clearProperty("trilox.limitRate")
        }
    }

    @Test fun updateInstallsANewerReleaseThenIsAlreadyOnLatest() {
        // A fresh app's first init has updated from the nightly channel on its own (awaitEngine).
        val nightly = engine.status.value.version
        assertEquals("Already on latest ($nightly)", run { updateYtDlp() })
        // Switching to the MASTER channel installs a different build, and the message reports the
        // new version.
        val master = run { updateYtDlp(YoutubeDL.UpdateChannel.MASTER) }
        assertEquals("Updated engine to ${engine.status.value.version}", master)
        assertEquals("Already on latest (${engine.status.value.version})", run { updateYtDlp(YoutubeDL.UpdateChannel.MASTER) })
    }

    @Test fun clearCacheEmptiesTheCachesAndSearchStillWorks() {
        assertTrue(run { searchTracks("copperline") }.isNotEmpty())
        assertEquals("Cache cleared", run { clearSignatureCache() })
        // clearSignatureCache empties both searchCache and streamCache, and a later search still
        // returns tracks.
        assertTrue(engine.searchCache.isEmpty() && engine.streamCache.isEmpty())
        assertTrue(run { searchTracks("copperline") }.isNotEmpty())
    }
}
