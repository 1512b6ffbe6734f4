/*
 * Checks the rules the engine's jobs rest on, using hand-written yt-dlp JSON, LRC text and file
 * names, then the main worker process's life cycle: restart after death, retry then throw,
 * replacement after a stall, survival when its caller is cancelled, and the command-line fallback
 * once the worker can no longer start. Only network is given before each test; worker() waits for
 * the engine itself, so the parser tests run without waiting for startup. Worker processes are
 * found as descendants of the test JVM whose command line names the worker script under filesDir.
 */
package com.solvitec.player

import androidx.test.core.app.ApplicationProvider
import com.solvitec.player.data.ytdlp.SearchQueryHelper
import com.solvitec.player.data.ytdlp.YtDlpEngine
import com.solvitec.player.model.AudioQualityPreset
import com.solvitec.player.model.LyricLine
import com.solvitec.player.model.TitleSanitizer
import com.solvitec.player.model.Track
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parsers and rules the engine's jobs rest on, and the worker's error paths. */
@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<AuraApplication>()
    private val engine get() = app.ytDlpEngine

    companion object {
        /** Up before the first test's app starts: its engine init fetches the update at once. */
        @BeforeClass @JvmStatic fun web() = StandIns.start()
    }

    @Before fun up() {
        // Unlike EngineJobsTest there is no awaitEngine here; the tests that need a running worker
        // wait inside worker().
        StandIns.giveNetwork()
    }

    @After fun down() = StandIns.endProcess()

    /**
     * Blocks the test thread on a suspend job with the engine as receiver and returns its value.
     */
    private fun <T> run(block: suspend YtDlpEngine.() -> T): T = runBlocking { engine.block() }
    private fun entries(vararg objects: String) =
        engine.parseEntriesFromDumpSingleJson("[youtube:tab] Downloading\n{\"entries\":[${objects.joinToString(",")}]}")
    private fun stream(root: String) =
        engine.parseResolvedStream(Track("aaaaaaaaaaa", "Base", "Base Artist", durationSec = 100), Json.parseToJsonElement(root).jsonObject)

    @Test fun entryJsonBecomesTracks() {
        val tracks = entries(
            """{"id":"aaaaaaaaaaa","title":"T1","artist":"A1","duration":213.7,"webpage_url":"https://x/1","view_count":5,"channel_is_verified":true}""",
            """{"entries":[{"id":"bbbbbbbbbbb","track":"Real","title":"Noise","artist":null,"artists":["B1","B2"],"channel":"C"}]}""",
            """{"id":"ccccccccccc","title":"[Deleted video]"}""", """{"id":"ddddddddddd","title":"Soon","live_status":"is_upcoming"}""",
            """{"title":"no id"}""", """{"id":"eeeeeeeeeee","title":"E","uploader":"U"}""", """{"id":"short","title":"F"}""",
        )
        // Kept order follows the input, with bbbbbbbbbbb lifted out of a nested entries list; the
        // deleted, upcoming and id-less entries are dropped.
        assertEquals(listOf("aaaaaaaaaaa", "bbbbbbbbbbb", "eeeeeeeeeee", "short"), tracks.map { it.id })
        val (a, b, e, s) = tracks
        // A duration of 213.7 becomes 213 s; channel_is_verified true sets isVerifiedArtist.
        assertEquals(listOf(213L, 5L, 1L), listOf(a.durationSec, a.viewCount, if (a.isVerifiedArtist) 1L else 0L))
        // Artist order of choice: artist, then the first of artists (B1), then uploader (U), and
        // "Artist" when none is given.
        assertEquals(listOf("A1", "B1", "U", "Artist"), tracks.map { it.artist })
        assertEquals("Real", b.title)
        // Given webpage_url is kept, eeeeeeeeeee gets a watch URL built from its id, and the id
        // "short" gets an empty URL.
        assertEquals(listOf("https://x/1", "https://www.youtube.com/watch?v=eeeeeeeeeee", ""), listOf(a.sourceUrl, e.sourceUrl, s.sourceUrl))
        // Text without JSON gives an empty list rather than an exception.
        assertTrue(engine.parseEntriesFromDumpSingleJson("ERROR: no json").isEmpty())
    }

    @Test fun thumbnailIsTheGivenUrlElseTheWidestHttpOneElseBuiltFromTheId() {
        val thumbs = entries(
            """{"id":"aaaaaaaaaaa","title":"x","thumbnail":"http://t/direct","thumbnails":[{"url":"http://t/l","width":1280}]}""",
            """{"id":"bbbbbbbbbbb","title":"x","thumbnail":"","thumbnails":[{"url":"http://t/s","width":120},{"url":"ftp://t/x","width":4000},{"url":"http://t/l","width":1280},{"url":"http://t/n"}]}""",
            """{"id":"ccccccccccc","title":"x"}""", """{"id":"short","title":"x"}""",
        ).map { it.thumbnailUrl }
        // For bbbbbbbbbbb the empty thumbnail is skipped and the ftp entry at 4000 is ignored, so
        // 1280 beats 120 and the widthless one; ccccccccccc gets an hq720 URL from its id, "short"
        // gets nothing.
        assertEquals(listOf("http://t/direct", "http://t/l", "https://i.ytimg.com/vi/ccccccccccc/hq720.jpg", ""), thumbs)
    }

    @Test fun streamJsonGivesUrlHeadersCodecBitrateAndEnrichedTrack() {
        val full = stream("""{"url":"http://s/a","http_headers":{"User-Agent":"UA","X-N":1},"acodec":"mp4a.40.2","ext":"m4a","abr":129.5,
            "subtitle_urls":{"human_json3":"http://c/h"},"description":"d","track":"Real","artist":"Singer - Topic","album":"Al","duration":0,"thumbnail":"http://new"}""")!!
        // Header values become strings, 1 becoming "1".
        assertEquals(mapOf("User-Agent" to "UA", "X-N" to "1"), full.httpHeaders)
        // "mp4a.40.2" is cut to "mp4a" and abr 129.5 truncated to 129 kbps.
        assertEquals(listOf("http://s/a", "mp4a", "m4a", "129", "d"), listOf(full.streamUrl, full.codec, full.container, "${full.bitrateKbps}", full.description))
        assertEquals(mapOf("human_json3" to "http://c/h"), full.subtitleUrls)
        // "Singer - Topic" loses its suffix, and duration 0 keeps the base track's 100 s.
        assertEquals(listOf("Real", "Singer", "Al", "100", "http://new"), full.track.run { listOf(title, artist, album, "$durationSec", thumbnailUrl) })
        // No top-level url: the last format with a url and audio; title and artist need both.
        val fromFormats = stream("""{"formats":[{"url":"http://s/o","acodec":"opus","ext":"webm","abr":50.0},{"url":"http://s/v","acodec":"none"},{"url":"","acodec":"mp4a"}],"track":"OnlyTitle"}""")!!
        // Only the opus format has both a non-empty url and an audio codec, so its url, codec, ext
        // and 50 kbps are taken.
        assertEquals(listOf("http://s/o", "opus", "webm", "50", "Base"), fromFormats.run { listOf(streamUrl, codec, container, "$bitrateKbps", track.title) })
        val bare = stream("""{"url":"http://s/c"}""")!!
        // With only a url, codec, container and bitrate fall back to opus, audio and 160.
        assertEquals(listOf("opus", "audio", "160"), listOf(bare.codec, bare.container, "${bare.bitrateKbps}"))
        // No format with audio and no top-level url gives null.
        assertNull(stream("""{"formats":[{"url":"http://s/v","acodec":"none"}]}"""))
    }

    @Test fun titlesAndArtistsAreCleaned() {
        val parsed = entries(
            """{"id":"fffffffffff","title":"Tune Official Video | Singer | Label","channel":"Big Music Records"}""",
            """{"id":"ggggggggggg","title":"Band - Song (Official Audio)","channel":"Band - Topic"}""",
            """{"id":"hhhhhhhhhhh","title":"Other - Song","channel":"Uploader"}""",
        ).map { it.title to it.artist }
        // A pipe-separated title gives its second part as artist over the channel; "Band - Song"
        // under a Topic channel gives Band; under another channel the uploader stays.
        assertEquals(listOf("Tune" to "Singer", "Song" to "Band", "Song" to "Uploader"), parsed)
        val titles = listOf("Song (Official Music Video) [HD]", "Tune | Singer | Label", "Tune - Official Video", "Tune Official Audio", "\uD83D\uDD25 Fire \uD83D\uDD25", "(Official Video)")
        // The characters around "Fire" are stripped, but a title that is nothing but "(Official
        // Video)" is returned unchanged rather than emptied.
        assertEquals(listOf("Song", "Tune", "Tune", "Tune", "Fire", "(Official Video)"), titles.map(TitleSanitizer::cleanTitle))
        val artists = listOf("Nova Harbor - Topic", "NovaHarborVEVO", "Sony Records and Mira", "Official", "  ")
        // A VEVO suffix is cut, "Sony Records and Mira" keeps only "Mira", and a blank artist
        // becomes "Artist".
        assertEquals(listOf("Nova Harbor", "NovaHarbor", "Mira", "Official", "Artist"), artists.map(TitleSanitizer::cleanArtist))
        // Track's display properties run the same cleaners on the raw title and artist.
        assertEquals("Fire" to "Mira", Track("x", titles[4], artists[2]).run { displayTitle to displayArtist })
    }

    @Test fun searchQueryRulesForTheLadder() {
        // The hint needs a name plus "song": either word alone is false.
        assertEquals(listOf(true, false, false), listOf("kesariya song", "song", "kesariya").map(SearchQueryHelper::hasMusicHint))
        // Blank entries, the query itself with spacing or case changed, a case-only duplicate and
        // "nova piano" are all dropped.
        assertEquals(listOf("Nova Harbor Songs"), SearchQueryHelper.filterCleanSuggestions(listOf(" nova harbor ", "Nova Harbor Songs", "nova harbor songs", "nova piano", ""), "Nova Harbor"))
        assertEquals(listOf("nova karaoke"), SearchQueryHelper.filterCleanSuggestions(listOf("nova karaoke"), "nova karaoke version"))
        // The input is trimmed and lowercased, then two spellings are offered in this order;
        // "nova" has none.
        assertEquals(listOf("bhai", "bai"), SearchQueryHelper.phoneticFallbacks(" Bhaai "))
        assertTrue(SearchQueryHelper.phoneticFallbacks("nova").isEmpty())
    }

    @Test fun lrcLinesAreTimedFromTheirFirstTagAndSorted() {
        val lines = engine.parseLrcText("[00:12.5]b\n[00:01.45] a \n[01:23.456]c\n[00:05]\nnot a line\n[00:03]x")
        // Each line is timed from its first tag: ".5" is 500 ms, ".45" is 450 ms, 01:23.456 is
        // 83456 ms; text is trimmed, an empty or untagged line is dropped, and the result is
        // sorted by time.
        assertEquals(listOf(LyricLine(1450, "a"), LyricLine(3000, "x"), LyricLine(12500, "b"), LyricLine(83456, "c")), lines)
        // Blank input gives an empty list.
        assertTrue(engine.parseLrcText(" ").isEmpty())
    }

    @Test fun fileNamesLoseForbiddenCharactersAndExtraSpace() {
        // Each of / ? : * " < > | and backslash becomes "_", and whitespace runs collapse to one
        // space with the ends trimmed.
        assertEquals("AC_DC - Rock_", engine.sanitizeFileName("AC/DC - Rock?"))
        assertEquals("a_b_c_d_e_f_g_h", engine.sanitizeFileName("a:b*c\"d<e>f|g\\h"))
        assertEquals("lots of space", engine.sanitizeFileName("  lots \t of   space "))
    }

    /**
     * Live descendants of the test process whose command line contains the worker script path.
     */
    private fun workers() = ProcessHandle.current().descendants().toList()
        .filter { it.isAlive && File(app.filesDir, "aura_ytdlp_worker_v21.py").path in it.info().commandLine().orElse("") }

    /** The one worker process, once no start or restart is under way. */
    private fun worker(): ProcessHandle {
        assertTrue(StandIns.awaitEngine())
        // Waits until the engine is initialized, the main worker is idle and exactly one worker
        // process exists; single() then returns that one.
        assertTrue(StandIns.settle { engine.status.value.initialized && !engine.mainWorker.isBusy() && workers().size == 1 })
        return workers().single()
    }

    @Test fun aDeadWorkerIsStartedAgainAndAFailingRequestIsRetriedOnceThenThrown() {
        val first = worker()
        first.destroyForcibly()
        // Waits for the process to exit, so the search below must start a new worker rather than
        // reach the dead one.
        first.onExit().get()
        assertEquals(1, run { mainWorker.search("ytsearch1:tidewater", 1) }["entries"]!!.jsonArray.size)
        val second = worker()
        assertNotEquals(first.pid(), second.pid())
        // A request for an unavailable video must fail with a message containing "Video
        // unavailable".
        val error = runCatching { run { mainWorker.resolveStream("https://www.youtube.com/watch?v=AAAAAAAAAAA", "ba/b", "") } }
        assertTrue("$error", error.exceptionOrNull()?.message.orEmpty().contains("Video unavailable"))
        val third = worker()
        // A different pid after the error shows the worker was replaced while the request was
        // retried.
        assertNotEquals(second.pid(), third.pid())
        // a stalled worker is killed at the call's timeout and the request answered by a new one
        ProcessBuilder("kill", "-STOP", "${third.pid()}").start().waitFor()
        assertEquals(1, run { mainWorker.search("ytsearch1:tidewater", 1) }["entries"]!!.jsonArray.size)
        assertNotEquals(third.pid(), worker().pid())
        // a call whose caller is cancelled while the worker answers leaves the worker as it is
        val fourth = worker()
        // The call is launched on IO and the loop spins until the worker is busy, or the call has
        // ended, so the cancel lands mid-request.
        val call = CoroutineScope(Dispatchers.IO).launch { engine.mainWorker.search("ytsearch1:tidewater", 1) }
        while (!engine.mainWorker.isBusy() && call.isActive) Thread.yield()
        runBlocking { call.cancelAndJoin() }
        // The same pid afterwards shows the cancelled call did not restart the worker.
        assertEquals(fourth.pid(), worker().pid())
    }

    @Test fun withoutAWorkerSearchAndStreamFallBackToTheCommandLine() {
        val w = worker()
        // With libpython.so deleted and the worker killed, no new worker can start.
        File(app.applicationInfo.nativeLibraryDir, "libpython.so").delete()
        w.destroyForcibly()
        val track = run { searchTracks("tidewater") }.first()
        val stream = run { resolveAudioStream(track, AudioQualityPreset.HIFI_MAX) }!!
        // The command-line path gives this URL with "?sr=16000" and 256 kbps for HIFI_MAX.
        assertEquals("${StandIns.webBase}/audio/${track.id}.wav?sr=16000" to 256, stream.streamUrl to stream.bitrateKbps)
        assertTrue(workers().isEmpty())
    }
}
