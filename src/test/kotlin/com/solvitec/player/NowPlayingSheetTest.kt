/*
 * Plays catalog tracks through the app's player controller and checks MainActivity's now-playing
 * sheet against the controller's state and the ExoPlayer it wraps. Setup starts StandIns with
 * network and a playback service, launches the activity and turns auto radio off before any test
 * plays. playAndOpen is the way into every test: it starts a track, waits until the track is
 * ready, then opens the sheet from the dock. Each test then taps controls and polls pc.state with
 * StandIns.settle until the change shows.
 */
package com.solvitec.player

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solvitec.player.model.PlaybackPreset
import com.solvitec.player.model.Track
import com.solvitec.player.service.AuraPlaybackService
import com.solvitec.player.service.PlayerUiState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import com.solvitec.player.service.PacedAudioTrack
import org.robolectric.shadows.ShadowAudioTrack

/** The now-playing sheet, opened from the dock in MainActivity with a catalog track playing on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PacedAudioTrack::class])
class NowPlayingSheetTest {
    /**
     * An empty rule launches no activity; the scenario in launch() supplies the composition it
     * queries.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var service: ServiceController<AuraPlaybackService>
    private val app get() = ApplicationProvider.getApplicationContext<AuraApplication>()
    private val pc get() = app.playerController
    /**
     * Read afresh on each access, so settle conditions see live state.
     */
    private val st get() = pc.state.value

    private val synced = Track("tW4rbQ7nXe1", "Tidewater", "Nova Harbor") // 187 s, synced lyrics
    private val plain = Track("pK2mVd8sLq0", "Glass Lanterns", "Nova Harbor") // plain lyrics
    private val none = Track("Mx3oP6gDv2S", "Night Bus Loop", "Static Meadow") // instrumental
    private val other = Track("Ko4aXr1pMz3", "Saltwater Signal", "Lumen & Tide")

    @Before fun launch() {
        StandIns.start()
        StandIns.giveNetwork()
        service = StandIns.playbackService()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Turned off after the activity launches and before any test starts playback.
        pc.setAutoRadioEnabled(false)
    }

    @After fun close() {
        scenario.close()
        service.destroy()
        StandIns.endProcess()
    }

    private fun ids() = st.queue.map { it.id }
    private fun playing(t: Track) = st.isPlaying && st.currentTrack?.id == t.id

    /** Plays [t] within [list] and taps the dock, once the track is [ready], to open the sheet. */
    private fun playAndOpen(t: Track, list: List<Track> = listOf(t), ready: () -> Boolean = { playing(t) }) {
        pc.playTrack(t, list)
        // Waits up to 60 seconds for ready, which by default means t is playing; on failure the
        // message is the whole state.
        assertTrue("$st", StandIns.settle(60_000, ready))
        // Home's shelves carry track titles too; the search tab's start doesn't.
        rule.onNode(hasText("search") and isSelectable()).performClick()
        // The dock shows the current track's displayTitle, and tapping it opens the sheet, whose
        // collapse control proves the sheet is up.
        rule.onNodeWithText(st.currentTrack!!.displayTitle).performClick()
        rule.onNodeWithContentDescription("collapse player").assertExists()
    }

    private fun seekBar() = rule.onNodeWithContentDescription("seek")
    /**
     * The seek bar's current value comes from its progress semantics and is compared in
     * milliseconds below.
     */
    private fun seekBarValue() = seekBar().fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current

    @Test fun showsTheTrackAndItsTransportActsOnTheController() {
        playAndOpen(synced, listOf(synced, other))
        rule.onNodeWithText("Tidewater").assertExists()
        rule.onNodeWithText("Nova Harbor").assertExists()
        // 3:07 is Tidewater's 187-second length.
        rule.onNodeWithText("3:07").assertExists()
        val at = seekBarValue()
        StandIns.settle(1_000)
        // After a second of settling the bar has moved by at least 900, so it follows playback.
        assertTrue(seekBarValue() >= at + 900)
        rule.onNodeWithContentDescription("pause").performClick()
        assertTrue(StandIns.settle(2_000) { !st.isPlaying })
        // SetProgress seeks to 60 s while paused; the player must land exactly there, and the time
        // label then reads 1:00.
        seekBar().performSemanticsAction(SemanticsActions.SetProgress) { it(60_000f) }
        assertTrue(StandIns.settle(2_000) { pc.exoPlayer.currentPosition == 60_000L })
        rule.onNodeWithText("1:00").assertExists()
        rule.onNodeWithContentDescription("play").performClick()
        // A position past 60 s after pressing play shows that playback resumed from the seek
        // point.
        assertTrue(StandIns.settle(2_000) { st.isPlaying && st.positionMs > 60_000 })
        rule.onNodeWithContentDescription("next").performClick()
        assertTrue(StandIns.settle { playing(other) })
        rule.onNodeWithText("Saltwater Signal").assertExists()
        rule.onNodeWithContentDescription("previous").performClick()
        assertTrue(StandIns.settle { playing(synced) })
        // Its collapse control and back close it, and the dock comes back.
        rule.onNodeWithContentDescription("collapse player").performClick()
        StandIns.settle(600)
        rule.onNodeWithContentDescription("collapse player").assertDoesNotExist()
        // With the sheet collapsed, the dock's title opens it again.
        rule.onNodeWithText("Tidewater").performClick()
        rule.onNodeWithContentDescription("collapse player").assertExists()
        // Back, sent through the dispatcher, also closes the sheet.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        StandIns.settle(600)
        rule.onNodeWithContentDescription("collapse player").assertDoesNotExist()
        rule.onNodeWithText("Tidewater").assertExists()
    }

    @Test fun shuffleAndRepeatShowAndChangeTheirState() {
        playAndOpen(synced, listOf(synced, other))
        rule.onNodeWithContentDescription("shuffle off").performClick()
        rule.onNodeWithContentDescription("shuffle on").assertExists()
        assertTrue(st.shuffleEnabled)
        // Repeat cycles off, all, one (controller modes 0, 2, 1).
        for ((tap, shown, mode) in listOf(Triple("repeat off", "repeat all", 2), Triple("repeat all", "repeat one", 1), Triple("repeat one", "repeat off", 0))) {
            rule.onNodeWithContentDescription(tap).performClick()
            rule.onNodeWithContentDescription(shown).assertExists()
            assertEquals(mode, st.repeatMode)
        }
    }

    @Test fun likeMoreOptionsDownloadAndSoundSettings() {
        playAndOpen(synced)
        rule.onNodeWithContentDescription("like").performClick()
        // The like button's description switches to "unlike", and the like is stored in the
        // database.
        assertTrue(StandIns.settle(5_000) { rule.onAllNodesWithContentDescription("unlike").fetchSemanticsNodes().isNotEmpty() })
        assertTrue(runBlocking { app.database.dao().isLiked(synced.id) })
        rule.onNodeWithContentDescription("download song").performClick()
        // The download row must appear in the database within 30 seconds.
        assertTrue(StandIns.settle(30_000) { runBlocking { app.database.dao().getDownload(synced.id) } != null })
        // "more options" opens the track sheet over the player.
        rule.onNodeWithContentDescription("more options").performClick()
        // Choosing "play next" closes the track sheet.
        rule.onNodeWithText("play next").performClick()
        StandIns.settle(600)
        rule.onNodeWithText("play next").assertDoesNotExist()
        // Sound settings opens the settings screen over the player; back returns to the player.
        rule.onNodeWithContentDescription("sound settings").performClick()
        rule.onNodeWithText("settings & sound").assertExists()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("settings & sound").assertDoesNotExist()
        rule.onNodeWithContentDescription("collapse player").assertExists()
    }

    @Test fun syncedLyricsFollowThePositionAfterLoading() {
        playAndOpen(other)
        rule.onNodeWithContentDescription("lyrics").performClick()
        // One looper task at a time and a held test clock: the pane is drawn as the fetch starts.
        rule.mainClock.autoAdvance = false
        pc.playTrack(synced)
        // Runs main-looper tasks one at a time until the controller reports synced's lyrics as
        // loading, so no later task can finish the fetch first.
        while (!st.isLyricsLoading || st.currentTrack?.id != synced.id) shadowOf(Looper.getMainLooper()).runOneTask()
        // One frame draws the pane while loading is still set.
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("loading lyrics").assertExists()
        rule.mainClock.autoAdvance = true
        assertTrue(StandIns.settle { playing(synced) && st.lyrics.isSynced })
        val first = "Salt on the window, the harbor lights hum"
        val second = "I count every ferry until you come"
        // At 26 s the first line is current, and once playback passes 27.3 s the second line is,
        // so the second line's time lies between those two points.
        pc.seekTo(26_000)
        StandIns.settle(300)
        rule.onNodeWithText(first).assertIsSelected()
        rule.onNodeWithText(second).assertIsNotSelected()
        assertTrue(StandIns.settle(5_000) { st.positionMs > 27_300 })
        rule.onNodeWithText(second).assertIsSelected()
        rule.onNodeWithText(first).assertIsNotSelected()
    }

    @Test fun plainLyricsShowAndNoneSaysSo() {
        // Waits for the lyrics load to end, as well as for playback, before opening the sheet.
        playAndOpen(plain, listOf(plain, none)) { playing(plain) && !st.isLyricsLoading }
        rule.onNodeWithContentDescription("lyrics").performClick()
        // This line is only part of the text node that holds it, hence the substring match.
        rule.onNodeWithText("Hang the glass lanterns along the pier", substring = true).assertExists()
        rule.onNodeWithContentDescription("next").performClick()
        assertTrue(StandIns.settle { playing(none) && !st.isLyricsLoading })
        // An instrumental shows "no lyrics" once loading ends.
        rule.onNodeWithText("no lyrics").assertExists()
    }

    @Test fun queuePaneMarksCurrentAndUserBlockAndEditsTheQueue() {
        val third = Track("Yu1bFp8zDc0", "Long Horizon", "Dune Static")
        playAndOpen(synced, listOf(synced, other, third))
        // addToQueue puts plain straight after the current track and ahead of the rest of the
        // list, as ids() shows.
        pc.addToQueue(plain)
        rule.onNodeWithContentDescription("queue").performClick()
        rule.onAllNodesWithText("now playing").assertCountEquals(2) // the header and the current row's label
        rule.onNodeWithContentDescription("playing").assertExists()
        rule.onNodeWithText("next in queue").assertExists()
        assertEquals(listOf(synced, plain, other, third).map { it.id }, ids())
        val list = rule.onAllNodes(hasScrollToIndexAction()).onLast() // the queue pane, over the tab's list
        // Scrolling to a row first keeps its controls composed before they are matched.
        list.performScrollToIndex(2)
        rule.onAllNodesWithContentDescription("move up")[0].performClick() // other, row 2 -> 1
        assertEquals(listOf(synced, other, plain, third).map { it.id }, ids())
        list.performScrollToIndex(1)
        rule.onAllNodesWithContentDescription("move down")[0].performClick() // other, row 1 -> 2
        assertEquals(listOf(synced, plain, other, third).map { it.id }, ids())
        rule.onAllNodesWithContentDescription("remove")[0].performClick() // plain, row 1
        assertEquals(listOf(synced, other, third).map { it.id }, ids())
        // Tapping a row plays that track.
        rule.onNodeWithText("Saltwater Signal").performClick()
        assertTrue(StandIns.settle { playing(other) })
        // "clear upcoming" removes only what follows the current track, so synced, already played,
        // stays.
        rule.onNodeWithText("clear upcoming").performClick()
        assertEquals(listOf(synced, other).map { it.id }, ids())
    }

    @Test fun playbackPresetsApplyFromTheSheet() {
        playAndOpen(plain) // no SponsorBlock segments: a skip's banner would lie over the chips
        // Matches only a clickable node with the label, which is the chip itself.
        val chip = { label: String -> rule.onNode(hasText(label) and hasClickAction()) }
        chip("Slowed").performClick()
        assertEquals(PlaybackPreset.SLOWED_REVERB, st.playbackPreset)
        // The Slowed chip sets SLOWED_REVERB and a playback speed of 0.86 on the ExoPlayer.
        assertEquals(0.86f, pc.exoPlayer.playbackParameters.speed)
        chip("Slowed").assertIsSelected()
        chip("Original").assertIsNotSelected()
    }

    @Test fun backgroundTakesTheTracksColour() {
        // The track from the engine's search is played instead of the constant, which is built
        // from only id, title and artist.
        val found = runBlocking { app.ytDlpEngine.searchTracks("Tidewater") }.first { it.id == synced.id }
        // The track counts as ready once its dominant colour differs from a fresh PlayerUiState's
        // default.
        playAndOpen(found) { playing(found) && st.dominantColor != PlayerUiState().dominantColor }
        StandIns.settle(500)
        var top = 0
        scenario.onActivity {
            val view = it.window.decorView
            // Draws the whole window into a bitmap and takes its top-right pixel.
            val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(image))
            top = image.getPixel(view.width - 1, 0)
        }
        // The expected colour moves the base colour 19% of the way toward the track's dominant
        // colour.
        val want = lerp(Color(0xFF33144F), st.dominantColor, 0.19f).toArgb()
        // The blue, green and red bytes (shifts 0, 8 and 16) may each differ by up to 3.
        for (shift in listOf(0, 8, 16)) assertTrue("$want vs $top", kotlin.math.abs((want shr shift and 0xFF) - (top shr shift and 0xFF)) <= 3)
    }
}
