/*
 * Drives MainActivity's library tab through Compose UI actions and checks the results on screen,
 * in AuraViewModel and in the app database. Each test starts StandIns with network and a playback
 * service, then launches the activity, with a view intent when a link is tested, and takes the
 * activity's view model. State set through vm and taps on nodes therefore act on the same objects.
 * The helpers wrap the waits: like and assertPlaying poll with StandIns.settle until the view
 * model shows a change, and sharedText follows the share dialog to the chooser intent it starts.
 */
package com.solvitec.player

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.solvitec.player.data.local.HistoryTrackEntity
import com.solvitec.player.model.Track
import com.solvitec.player.service.AuraPlaybackService
import com.solvitec.player.ui.AuraViewModel
import com.solvitec.player.ui.SITE
import com.solvitec.player.ui.decodeMix
import com.solvitec.player.ui.encodeMix
import com.solvitec.player.ui.screens.LibraryScreen
import kotlinx.coroutines.runBlocking
import com.solvitec.player.service.PacedAudioTrack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** Catalog songs (stubs/ytdlp catalog) the library and profile tests put into the app. */
internal val tidewater = Track("tW4rbQ7nXe1", "Tidewater", "Nova Harbor")
/**
 * Every id here is 11 characters, the length encodeMix accepts, so each of these songs can travel
 * in a mix link.
 */
internal val lanterns = Track("pK2mVd8sLq0", "Glass Lanterns", "Nova Harbor")
internal val cedar = Track("Zq9cR1uYh3F", "Cedar Smoke", "Juniper Vale")
internal val riverstone = Track("bE5nTa0wKj7", "Riverstone", "Juniper Vale")
internal val nightBus = Track("Mx3oP6gDv2S", "Night Bus Loop", "Static Meadow")

/** The library tab, its share button and incoming mix links, through MainActivity on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PacedAudioTrack::class])
class LibraryTabTest {
    // An empty rule launches no activity itself; launch() does, so a test can choose a plain or a
    // view intent, and the rule then finds the nodes of whichever activity is showing.
    @get:Rule val rule = createEmptyComposeRule()
    // Stays null until launch() runs, which is why close() uses a safe call.
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var vm: AuraViewModel
    private val app get() = ApplicationProvider.getApplicationContext<AuraApplication>()
    // Read afresh on each access, so an assertion made after a wait sees the latest player state
    // rather than an earlier snapshot.
    private val player get() = vm.playerState.value
    private lateinit var service: ServiceController<AuraPlaybackService>

    // StandIns.start runs first, and the network and the playback service are set up on it before
    // any test launches the activity.
    @Before fun standIns() {
        StandIns.start()
        StandIns.giveNetwork()
        service = StandIns.playbackService()
    }

    // The activity closes before the service is destroyed and the process is ended, the reverse of
    // the setup order.
    @After fun close() {
        scenario?.close()
        service.destroy()
        StandIns.endProcess()
    }

    private fun launch(intent: Intent? = null) {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        // A ViewModelProvider keyed on the activity returns the instance the activity already
        // holds, so vm is the same object the screens read.
        scenario!!.onActivity { vm = ViewModelProvider(it)[AuraViewModel::class.java] }
    }

    // Fails, with the text as its message, when no node shows that text within 5 seconds.
    private fun waitText(text: String) =
        assertTrue(text, StandIns.settle(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() })

    /** The queue and its current index are set at once; the stream then resolves and plays. */
    private fun assertPlaying(queue: List<String>, index: Int) {
        // Queue order and index are checked at once with no wait, because they are set together.
        // Only stream resolution is waited for, up to 40 seconds, and it is then checked together
        // with the track id so that a timeout reports both.
        assertEquals(queue to index, player.queue.map { it.id } to player.currentIndex)
        StandIns.settle(40_000) { player.currentTrack?.id == queue[index] && player.resolvedStream != null }
        assertEquals(queue[index] to true, player.currentTrack?.id to (player.resolvedStream != null))
    }

    // Waits after each like so that the likes land in the given order; liked songs list the newest
    // first, so like(a, b, c) shows c, b, a.
    private fun like(vararg tracks: Track) = tracks.forEach { t ->
        vm.toggleLike(t)
        StandIns.settle(5_000) { vm.likedTracks.value.any { it.id == t.id } }
    }

    /** The chooser's text after picking [choice] in shareMusic's dialog. */
    private fun sharedText(choice: Int): String {
        // Clicks row [choice] of the most recently shown AlertDialog. It then takes the next
        // activity started, which must be a chooser, and reads the text from the intent wrapped in
        // its EXTRA_INTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice)
        var chooser: Intent? = null
        scenario!!.onActivity { chooser = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        return chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test fun newPlaylistDialogCreatesANamedPlaylist() {
        launch()
        rule.onNodeWithText("library").performClick()
        // Liked songs and recently played each show a count before anything is added, so the text
        // appears twice.
        rule.onAllNodesWithText("0 songs").assertCountEquals(2)
        rule.onNodeWithText("new playlist").performClick()
        rule.onNodeWithText("Create").assertIsNotEnabled()
        // Whitespace alone must not enable Create; the replacement below clears these spaces
        // before the name is typed.
        rule.onNodeWithText("Playlist name").performTextInput("   ")
        rule.onNodeWithText("Create").assertIsNotEnabled()
        rule.onNodeWithText("Playlist name").performTextReplacement("Road Trip")
        rule.onNodeWithText("Description (optional)").performTextInput("Summer drive")
        rule.onNodeWithText("Create").performClick()
        StandIns.settle(5_000) { vm.playlists.value.isNotEmpty() }
        // The stored playlist keeps the name and description exactly as typed, while the list
        // below shows the description in lower case.
        assertEquals("Road Trip" to "Summer drive", vm.playlists.value.single().let { it.name to it.description })
        waitText("Road Trip")
        rule.onNodeWithText("summer drive").assertExists()
    }

    @Test fun likedSongsAndRecentlyPlayedOpenPlayAndGoBack() {
        launch()
        like(tidewater, lanterns, cedar)
        runBlocking {
            // Written straight to the database, so recently played holds one song without any
            // playback.
            app.database.dao().upsertHistory(
                HistoryTrackEntity(riverstone.id, riverstone.title, riverstone.artist, null, 0, "", "", "Youtube", 0, false)
            )
        }
        rule.onNodeWithText("library").performClick()
        waitText("1 song")
        rule.onNodeWithText("3 songs").assertExists()
        rule.onNodeWithText("liked songs").performClick()
        // Newest like first; a row plays within the list, "play" from its start.
        val shown = listOf(cedar, lanterns, tidewater).map { it.id }
        // Glass Lanterns is second in that order, so the queue is the whole list with index 1.
        rule.onNodeWithText("Glass Lanterns").performClick()
        assertPlaying(shown, 1)
        rule.onNodeWithText("play").performClick()
        assertPlaying(shown, 0)
        rule.onNodeWithContentDescription("back").performClick()
        // AuraRootApp hands "more" to its track menu (menuTrack): seen here through the screen's callback.
        var menu: Track? = null
        scenario!!.onActivity {
            // Replaces the activity's content with LibraryScreen alone, given a callback that
            // records the track passed to it, so the test can read what "more" hands over.
            it.setContent {
                LibraryScreen(vm, player, vm.likedTracks.value, emptySet(), vm.historyTracks.value, emptyList(), { _, _ -> }, { t -> menu = t }, PaddingValues())
            }
        }
        rule.onNodeWithText("recently played").performClick()
        rule.onNodeWithText("Riverstone").assertExists()
        // The more button is matched by its parent holding the title, so the one in the Riverstone
        // row is pressed.
        rule.onNode(hasContentDescription("more options") and hasParent(hasText("Riverstone"))).performClick()
        assertEquals(riverstone.id, menu?.id)
        rule.onNodeWithContentDescription("back").performClick()
        // Back leaves the collection for the library's main view, where "new playlist" shows
        // again.
        rule.onNodeWithText("new playlist").assertExists()
    }

    @Test fun playlistKeepsItsOrderPlaysAndIsDeleted() {
        launch()
        vm.createPlaylist("Evening", "")
        StandIns.settle(5_000) { vm.playlists.value.isNotEmpty() }
        val id = vm.playlists.value.single().playlistId
        for (t in listOf(tidewater, lanterns, cedar)) {
            // Each add is awaited in the database before the next one starts, so the three keep
            // this order.
            vm.addTrackToPlaylist(id, t)
            StandIns.settle(5_000) { runBlocking { app.database.dao().getPlaylistTracksOnce(id) }.any { it.trackId == t.id } }
        }
        StandIns.settle(5_000) { vm.playlists.value.single().coverUrl != null }
        // The cover is the high-resolution thumbnail of the first track added.
        assertEquals(tidewater.highResThumbnail, vm.playlists.value.single().coverUrl)
        rule.onNodeWithText("library").performClick()
        rule.onNodeWithText("Evening").performClick()
        waitText("3 songs")
        // The "Added to playlist" snackbar covers the last row until it goes.
        StandIns.settle(5_000) { rule.onAllNodesWithText("Added to playlist").fetchSemanticsNodes().isEmpty() }
        val order = listOf(tidewater, lanterns, cedar).map { it.id }
        rule.onNodeWithText("Cedar Smoke").performClick()
        assertPlaying(order, 2)
        rule.onNodeWithText("play").performClick()
        assertPlaying(order, 0)
        rule.onNodeWithContentDescription("delete").performClick()
        StandIns.settle(5_000) { vm.playlists.value.isEmpty() }
        waitText("no playlists yet.")
        // Deleting the playlist also removes its track rows from the database.
        assertTrue(runBlocking { app.database.dao().getPlaylistTracksOnce(id) }.isEmpty())
    }

    @Test fun sharingACollectionSendsItsMixLinkOrItsTrackList() {
        launch()
        like(tidewater, lanterns)
        rule.onNodeWithText("library").performClick()
        rule.onNodeWithText("liked songs").performClick()
        waitText("Tidewater")
        rule.onNodeWithContentDescription("share").performClick()
        val text = sharedText(0)
        val link = text.substringAfter('\n')
        // The text is the collection name with the app name, then, on the next line, a link under
        // SITE's share/playlist route.
        assertTrue(text, text.startsWith("liked songs • Trilox\n${SITE}share/playlist/#"))
        // The link carries the liked list newest first, so lanterns comes before tidewater.
        assertEquals(listOf(lanterns.id, tidewater.id), decodeMix(link)!!.tracks.map { it.id })
        // A song the link can't carry (not an 11-character video id) falls back to the plain list.
        like(Track("demo-take-3", "Demo", "Me", sourceUrl = "https://example.org/demo.mp3", extractor = "generic"))
        waitText("Demo")
        rule.onNodeWithContentDescription("share").performClick()
        // Demo's line ends with its sourceUrl and the catalog songs' lines with a watch link on
        // their id; Demo leads as the newest like.
        assertEquals(
            "liked songs\nDemo — Me https://example.org/demo.mp3\nGlass Lanterns — Nova Harbor https://www.youtube.com/watch?v=pK2mVd8sLq0\n" +
                "Tidewater — Nova Harbor https://www.youtube.com/watch?v=tW4rbQ7nXe1",
            sharedText(0),
        )
    }

    @Test fun mixLinkOffersPlayAndSaveAndABrokenLinkNothing() {
        val link = encodeMix("Road mix", listOf(tidewater, lanterns, tidewater))!!
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java))
        waitText("Road mix")
        // The mix holds tidewater twice, and the preview counts and names all three entries.
        rule.onNodeWithText("3 shared • Tidewater, Glass Lanterns, Tidewater").assertExists()
        rule.onNodeWithText("Play").performClick()
        // Play queues only two tracks, because the repeated tidewater is dropped.
        assertPlaying(listOf(tidewater.id, lanterns.id), 0)
        // Choosing Play dismisses the prompt.
        rule.onNodeWithText("Road mix").assertDoesNotExist()

        // Delivers the link to the running activity as a new intent instead of launching another
        // activity.
        fun newIntent(uri: String) = scenario!!.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }
        newIntent(link)
        rule.onNodeWithText("Save").performClick()
        StandIns.settle(5_000) { vm.playlists.value.isNotEmpty() }
        val saved = vm.playlists.value.single()
        // Waits for both track rows, since the playlist row can appear before its tracks are
        // stored.
        StandIns.settle(5_000) { runBlocking { app.database.dao().getPlaylistTracksOnce(saved.playlistId) }.size == 2 }
        assertEquals("Road mix", saved.name)
        // The saved playlist takes the mix title, and its tracks, sorted by addedAtMs, keep the
        // mix order with the repeat dropped.
        assertEquals(
            listOf(tidewater.id, lanterns.id),
            runBlocking { app.database.dao().getPlaylistTracksOnce(saved.playlistId) }.sortedBy { it.addedAtMs }.map { it.trackId },
        )

        // A fragment under the right route that decodeMix cannot turn into a mix leaves no pending
        // mix and shows no prompt.
        newIntent(SITE + "share/playlist/#bm90IGEgbWl4")
        assertNull(vm.pendingMix.value)
        rule.onNodeWithText("Save").assertDoesNotExist()
    }
}
