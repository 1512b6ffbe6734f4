/*
 * Robolectric tests of the downloads tab and the track action sheet, run against MainActivity.
 * StandIns.start runs once for the class; before each test the playback service controller is
 * created, network is given and the activity is launched. Its content is then replaced with
 * AuraRootApp bound to the activity's own AuraViewModel and to menuTrack, so writing a track into
 * menuTrack opens the action sheet. Tests act through the compose rule and check the outcome in vm
 * state, the dao and files on disk, polling with settle. close clears the rate property, closes
 * the activity, destroys the service and ends the process, in that order.
 */
package com.solvitec.player

import android.content.ComponentName
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.media3.session.MediaSessionService
import com.solvitec.player.service.AuraPlaybackService
import com.solvitec.player.service.PacedAudioTrack
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solvitec.player.data.local.DownloadedTrackEntity
import com.solvitec.player.model.DownloadAudioFormat
import com.solvitec.player.model.DownloadStatus
import com.solvitec.player.model.Track
import com.solvitec.player.ui.AuraViewModel
import com.solvitec.player.ui.theme.SolviTecTheme
import com.solvitec.player.model.ResolvedStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The downloads tab and the track action sheet, from MainActivity on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PacedAudioTrack::class])
class DownloadsTest {
    /**
     * An empty rule: the activity comes from ActivityScenario, and the rule only finds and drives
     * the composition set on it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: AuraViewModel
    private val app get() = ApplicationProvider.getApplicationContext<AuraApplication>()
    /**
     * A getter, so each use asks app.database for its dao again.
     */
    private val dao get() = app.database.dao()
    /**
     * Null means no sheet is open. sheet() sets it, and several tests check that choosing an
     * action sets it back to null.
     */
    private val menuTrack = mutableStateOf<Track?>(null)
    // Catalog tracks of the yt-dlp stand-in; "late" is the shortest (48 s).
    private val late = Track("Ep0wLt4kZa2", "Ember Quarter - Late Tram (Interlude)", "Ember Quarter", durationSec = 48)
    /**
     * Real catalog ids and durations, so the downloads and radio started from the sheet can
     * resolve these tracks.
     */
    private val bus = Track("Mx3oP6gDv2S", "Static Meadow - Night Bus Loop", "Static Meadow", durationSec = 96)
    private val rain = Track("hR8sYw2cNf4", "Static Meadow - Rain on Tin (lofi beats to study to)", "Static Meadow", durationSec = 118)
    /**
     * A getter that reads vm.playerState on every access, so a settle condition sees the latest
     * state and not a snapshot.
     */
    private val player get() = vm.playerState.value
    /**
     * The first active download, or null when none exists. Asserting it with !! therefore also
     * asserts that the entry exists.
     */
    private val active get() = vm.browseState.value.activeDownloads.firstOrNull()

    companion object {
        /** Up before the first test's app starts: its engine init fetches the update at once. */
        @BeforeClass @JvmStatic fun web() = StandIns.start()
    }

    /**
     * The service controller is created before the activity launches, and vm is taken from the
     * activity's own ViewModelProvider. The replaced content therefore shares the state
     * MainActivity created. Every test starts only after awaitEngine returns true.
     */
    @Before fun launch() {
        service = StandIns.playbackService()
        StandIns.giveNetwork()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The same root as MainActivity's, holding the menu track so a test can open the sheet.
        scenario.onActivity {
            vm = ViewModelProvider(it)[AuraViewModel::class.java]
            it.setContent { SolviTecTheme { AuraRootApp(vm, menuTrack) } }
        }
        assertTrue(StandIns.awaitEngine())
    }

    /**
     * The property is cleared first, so a rate set by one test is never seen by the next one.
     */
    @After fun close() {
        System.clearProperty("trilox.limitRate")
        scenario.close()
        service.destroy()
        StandIns.endProcess()
    }

    /**
     * Declared after its use in launch, but it is always set there before any test or close reads
     * it.
     */
    private lateinit var service: ServiceController<AuraPlaybackService>


    /**
     * Clicks the tab by its label text, then waits for idle so the tab is composed before the next
     * lookup.
     */
    private fun openDownloads() {
        rule.onNodeWithText("downloads").performClick()
        rule.waitForIdle()
    }

    /**
     * Opening the sheet takes only the state write. performScrollTo brings a lower action into
     * view inside the sheet before it is clicked.
     */
    private fun sheet(track: Track, action: String) {
        menuTrack.value = track
        rule.onNodeWithText(action).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * Defaults to 20 s and asserts the result, so a condition that never comes true fails the test
     * here instead of later.
     */
    private fun settle(ms: Long = 20_000, done: () -> Boolean) = assertTrue(StandIns.settle(ms, done))

    /** Downloaded rows as the app stores them, each with a 20 s silent WAV file. */
    private fun seed(vararg tracks: Track): List<DownloadedTrackEntity> = tracks.map { t ->
        val n = 8000 * 2 * 20
        // A standard 44-byte WAV header: RIFF size 36 + n, fmt chunk 16 bytes, PCM format 1, one
        // channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2, 16 bits, then the data
        // chunk of n bytes.
        val head = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
            .putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(n).array()
        // The header is followed by n zero bytes, which is silence in 16-bit PCM. mkdirs creates
        // the seed folder on first use.
        val f = File(app.filesDir, "seed/${t.id}.wav").apply { parentFile!!.mkdirs(); writeBytes(head + ByteArray(n)) }
        // The stored size is the file's real length, and each row is upserted synchronously. The
        // outer also waits until vm lists exactly as many rows as were seeded, which only matches
        // when nothing else was stored before.
        DownloadedTrackEntity(t.id, t.title, t.artist, null, t.durationSec, "", "", "Youtube", f.path, "wav", f.length())
            .also { runBlocking { dao.upsertDownload(it) } }
    }.also { rows -> settle { vm.downloadedEntities.value.size == rows.size } }

    /**
     * With no rows seeded, the tab shows its empty text and a count of 0.
     */
    @Test fun emptyStateWhenNothingIsDownloaded() {
        openDownloads()
        rule.onNodeWithText("no downloaded songs").assertExists()
        rule.onNodeWithText("0 songs offline").assertExists()
    }

    /**
     * The header's format label opens a choice. Picking "MP3 320k" changes the preferred format,
     * the label text and the sheet's download action. The started download then carries MP3, and
     * the finished row has the extension "mp3".
     */
    @Test fun formatChosenInTheHeaderSheetIsTheNextDownloadsDefault() {
        openDownloads()
        rule.onNodeWithText("high (m4a)").performClick()
        rule.onNodeWithText("MP3 320k").performClick()
        assertEquals(DownloadAudioFormat.MP3, vm.browseState.value.preferredDownloadFormat)
        rule.onNodeWithText("mp3 320k").assertExists()
        sheet(late, "download (mp3 320k)")
        assertEquals(DownloadAudioFormat.MP3, active!!.format)
        settle { vm.downloadedEntities.value.isNotEmpty() }
        assertEquals("mp3", vm.downloadedEntities.value.single().formatExt)
    }

    /**
     * The test waits until progress is above 0 while DOWNLOADING, so the "in progress" row and its
     * percentage text are present. After completion, the file on disk must end in .m4a and match
     * the stored non-zero size, and the in-progress row must be gone.
     */
    @Test fun downloadFromTheSheetShowsProgressThenTheFileWithItsSize() {
        System.setProperty("trilox.limitRate", "300K")
        openDownloads()
        sheet(late, "download (high (m4a))")
        settle { active?.status == DownloadStatus.DOWNLOADING && active!!.progress > 0f }
        rule.onNodeWithText("in progress").assertExists()
        rule.onNodeWithText("% • high (m4a)", substring = true).assertExists()
        settle { vm.downloadedEntities.value.isNotEmpty() }
        val e = vm.downloadedEntities.value.single()
        assertTrue(e.filePath.endsWith(".m4a") && File(e.filePath).length() == e.fileSizeBytes && e.fileSizeBytes > 0)
        rule.onNodeWithText("in progress").assertDoesNotExist()
        rule.onNodeWithText("Ember Quarter • ", substring = true).assertExists()
        rule.onNodeWithText("1 song offline").assertExists()
    }

    /**
     * The second request for the same track must only raise the banner, leaving a single active
     * entry. The test then cancels that entry through vm.
     */
    @Test fun downloadingATrackAlreadyDownloadingIsRefused() {
        System.setProperty("trilox.limitRate", "100K")
        sheet(late, "download (high (m4a))")
        sheet(late, "download (high (m4a))")
        settle { player.bannerNotification == "Already downloading" }
        assertEquals(1, vm.browseState.value.activeDownloads.size)
        settle { active?.status == DownloadStatus.DOWNLOADING }
        vm.cancelActiveDownload(active!!.processId)
    }

    /**
     * Tapping cancel removes the in-progress row at once. After 2 s the entry is still listed but
     * is neither downloading nor completed, and no stored row or dao record exists.
     */
    @Test fun cancelStopsTheDownloadAndRemovesItsRow() {
        System.setProperty("trilox.limitRate", "100K")
        openDownloads()
        sheet(late, "download (high (m4a))")
        settle { active?.status == DownloadStatus.DOWNLOADING }
        rule.onNodeWithContentDescription("cancel download").performClick()
        rule.onNodeWithText("in progress").assertDoesNotExist()
        StandIns.settle(2_000)
        assertTrue(active!!.status != DownloadStatus.DOWNLOADING && active!!.status != DownloadStatus.COMPLETED)
        assertTrue(vm.downloadedEntities.value.isEmpty() && runBlocking { dao.getDownload(late.id) } == null)
    }

    @Test fun playAllShuffleAndOneRowPlayTheLocalFiles() {
        seed(bus, rain)
        // Captured right after seeding, so rows keeps the order the tab lists them in.
        val rows = vm.downloadedEntities.value // newest first, as the tab lists them
        openDownloads()
        // Keep every stream the player is handed, in order.
        val streams = CopyOnWriteArrayList<ResolvedStream>()
        // With Dispatchers.Unconfined the collector runs straight away in the caller's thread. A
        // stream is added only when it is a different object from the last one kept, so state
        // emissions that repeat the same stream are not recorded twice.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch {
            vm.playerState.collect { st -> st.resolvedStream?.takeIf { it !== streams.lastOrNull() }?.let { streams += it } }
        }
        // A tap's first stream must be its row's own file (no yt-dlp resolve).
        fun tapPlaysFileOf(node: SemanticsNodeInteraction, id: String?) {
            // n marks how many streams existed before the tap, so only streams handed over after
            // it are checked.
            val n = streams.size
            node.performClick()
            // The first new stream whose track is one of the seeded rows; streams of other tracks
            // are skipped.
            val downloaded = { streams.drop(n).firstOrNull { s -> rows.any { it.id == s.track.id } } }
            settle { downloaded() != null }
            val first = downloaded()!!
            // A null id accepts whichever seeded row played first, as happens for play and
            // shuffle. Its stream URL must then equal that row's file URI, such as
            // file:/…/seed/<id>.wav.
            val row = rows.first { it.id == (id ?: first.track.id) }
            assertEquals(row.id, first.track.id)
            assertEquals(File(row.filePath).toURI().toString(), first.streamUrl)
        }
        tapPlaysFileOf(rule.onNodeWithText("play"), null) // its queue order is checked below
        // Play keeps the listed order at the head of the queue. Shuffle is checked only for the
        // same two ids in any order.
        assertEquals(rows.map { it.id }, player.queue.take(2).map { it.id })
        tapPlaysFileOf(rule.onNodeWithText("shuffle"), null)
        assertEquals(rows.map { it.id }.toSet(), player.queue.take(2).map { it.id }.toSet())
        // The row, not the dock: its subtitle carries the file size.
        tapPlaysFileOf(rule.onNode(hasText(rows[1].toTrack().displayTitle) and hasText(" mb", substring = true)), rows[1].id)
        // Stops the collector so it does not outlive the test.
        watch.cancel()
    }

    @Test fun removeADownloadWithUndoThenWithout() {
        val e = seed(bus).single()
        val title = e.toTrack().displayTitle
        openDownloads()
        // The clock runs freely while the menu opens and the sheet scrolls. It is stopped just
        // before the click, and 500 ms is then advanced by hand so the snackbar shows but cannot
        // time out.
        fun remove() {
            rule.mainClock.autoAdvance = true
            rule.onNodeWithContentDescription("more options").performClick()
            val row = rule.onNodeWithText("remove download").performScrollTo()
            // The snackbar's timeout runs on the test clock: hold it while looking.
            rule.mainClock.autoAdvance = false
            row.performClick()
            rule.mainClock.advanceTimeBy(500)
        }
        remove()
        rule.onNodeWithText(title).assertDoesNotExist()
        rule.onNodeWithText("removed '$title'").assertExists()
        rule.onNodeWithText("undo").performClick()
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText(title).assertExists()
        // 6 s of waiting after undo; the file and its dao row must both still exist.
        StandIns.settle(6_000)
        assertTrue(File(e.filePath).exists() && runBlocking { dao.getDownload(e.id) } != null)
        remove()
        // Without undo, the removal must finish: the list is empty and the file is deleted.
        settle(8_000) { vm.downloadedEntities.value.isEmpty() && !File(e.filePath).exists() }
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText(title).assertDoesNotExist()
        rule.onNodeWithText("no downloaded songs").assertExists()
        // downloading the track again while its removal is pending keeps the new download
        val again = seed(bus).single()
        vm.scheduleDeleteDownload(again)
        vm.downloadTrack(bus)
        settle { runBlocking { dao.getDownload(bus.id) }?.filePath.let { it != null && it != again.filePath } }
        StandIns.settle(6_000)
        assertTrue(runBlocking { dao.getDownload(bus.id) }?.let { File(it.filePath).exists() } == true)
    }

    /**
     * Each action goes through the sheet. play next must put rain directly after bus, and start
     * radio must lead the queue with late and add more tracks.
     */
    @Test fun sheetPlaysQueuesAndStartsRadio() {
        sheet(bus, "play now")
        settle { player.currentTrack?.id == bus.id }
        assertEquals(null, menuTrack.value)
        sheet(rain, "play next")
        settle { player.queue.map { it.id }.let { it.indexOf(rain.id) == it.indexOf(bus.id) + 1 } }
        sheet(late, "add to queue")
        settle { late.id in player.queue.map { it.id } }
        sheet(late, "start radio")
        settle { player.queue.firstOrNull()?.id == late.id && player.queue.size > 1 }
    }

    /**
     * The sheet's liked action flips between "add to liked" and "remove from liked" with the liked
     * state. The new playlist is then offered in the next sheet under its lowercased name, and
     * adding to it brings the dao count to 2.
     */
    @Test fun sheetLikesAndAddsToNewAndExistingPlaylists() {
        sheet(bus, "add to liked")
        settle { player.bannerNotification == "Added to Liked songs" && bus.id in vm.likedIds.value }
        sheet(bus, "remove from liked")
        settle { player.bannerNotification == "Removed from Liked songs" && bus.id !in vm.likedIds.value }
        sheet(bus, "add to playlist")
        rule.onNodeWithText("new playlist").performTextInput("Road Trip")
        rule.onNodeWithText("create").performClick()
        settle { vm.playlists.value.size == 1 }
        val id = vm.playlists.value.single().playlistId
        settle { runBlocking { dao.getPlaylistTracksOnce(id) }.size == 1 }
        sheet(rain, "add to playlist")
        rule.onNodeWithText("road trip").performClick()
        settle { player.bannerNotification == "Added to playlist" && runBlocking { dao.getPlaylistTracksOnce(id) }.size == 2 }
        assertEquals(null, menuTrack.value)
    }

    /**
     * go to artist sets the search query to the artist and selects the search tab. share opens an
     * AlertDialog whose three items are read through its shadow.
     */
    @Test fun sheetGoesToTheArtistSharesAndRemovesFromThePlaylist() {
        sheet(bus, "go to artist")
        assertEquals("Static Meadow", vm.browseState.value.searchQuery)
        rule.onNode(hasText("search") and isSelectable()).assertIsSelected()
        sheet(bus, "share")
        val items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() }
        assertEquals(listOf("Share with Trilox link", "Copy link", "Share track list"), items)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        vm.createPlaylist("Mix", initialTrack = bus)
        settle { vm.playlists.value.isNotEmpty() }
        val id = vm.playlists.value.single().playlistId
        settle { runBlocking { dao.getPlaylistTracksOnce(id) }.size == 1 }
        // The playlist's own row opens the sheet that can remove it.
        rule.onNode(hasText("library") and isSelectable()).performClick()
        rule.onNodeWithText("Mix").performClick()
        settle(5_000) { rule.onAllNodesWithContentDescription("more options").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithContentDescription("more options").performClick()
        rule.onNodeWithText("remove from playlist").performScrollTo().performClick()
        settle { player.bannerNotification == "Removed from playlist" && runBlocking { dao.getPlaylistTracksOnce(id) }.isEmpty() }
    }
}
