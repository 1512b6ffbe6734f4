/*
 * Drives AuraApplication's player controller end to end under Robolectric. Each test starts
 * StandIns, creates the playback service and records every distinct banner from the controller's
 * state flow, then acts through the controller, its ExoPlayer, the media session, the notification
 * or the widget, waiting on state with looper-driven settling. The helpers read the controller's
 * state anew on every use, so assertions see its current value. PacedAudioTrack advances playback
 * with the looper clock so seeks and timers take real time, while DeviceEqualizer and
 * DeviceBassBoost report presets, ranges and bass strength. Teardown cancels the banner watcher
 * before destroying the service and ending the process.
 */
package com.solvitec.player.service

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.AudioTrack
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.solvitec.player.AuraApplication
import com.solvitec.player.MainActivity
import com.solvitec.player.R
import com.solvitec.player.StandIns
import com.solvitec.player.model.AudioQualityPreset
import com.solvitec.player.model.PlaybackPreset
import com.solvitec.player.model.ResolvedStream
import com.solvitec.player.model.Track
import com.solvitec.player.playbackService
import com.solvitec.player.widget.SolviTecWidgetProvider
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowEqualizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional

/** The playback jobs, from the real AuraApplication's controller, on catalog tracks served by the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class, DeviceEqualizer::class, DeviceBassBoost::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaybackTest {
    /**
     * These are getters, not stored values, so each use reads the application again; st in
     * particular is the StateFlow's value at that moment, never one held from earlier.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AuraApplication>()
    private val pc get() = app.playerController
    private val st get() = pc.state.value
    private val dao get() = app.database.dao()
    private lateinit var service: ServiceController<AuraPlaybackService>
    /**
     * Appended from the collector, which under the Unconfined dispatcher runs on whatever thread
     * emits state, and read by assertions on the test thread; the copy-on-write list lets both
     * happen without locking.
     */
    private val banners = CopyOnWriteArrayList<String>()
    private val watcher = CoroutineScope(Dispatchers.Unconfined)

    private val a = Track("pK2mVd8sLq0", "Glass Lanterns", "Nova Harbor") // 203 s
    private val b = Track("Ko4aXr1pMz3", "Saltwater Signal", "Lumen & Tide") // 176 s
    private val c = Track("Yu1bFp8zDc0", "Long Horizon", "Dune Static") // 240 s
    private val d = Track("Ep0wLt4kZa2", "Late Tram", "Ember Quarter") // 48 s

    @Before fun up() {
        StandIns.start()
        StandIns.giveNetwork()
        service = StandIns.playbackService()
        // every banner the controller shows, however briefly
        watcher.launch { pc.state.collect { s -> s.bannerNotification?.let { if (banners.lastOrNull() != it) banners += it } } }
    }

    @After fun down() {
        // The watcher is cancelled before the service is destroyed and the process ended, so its
        // collector stops reading controller state first.
        watcher.cancel()
        service.destroy()
        StandIns.endProcess()
    }

    private fun settle(ms: Long) = StandIns.settle(ms)
    /**
     * Fails the test unless done turns true within ms of settling (60 s by default); the boolean
     * comes from StandIns.settle.
     */
    private fun await(ms: Long = 60_000, done: () -> Boolean) = assertTrue(StandIns.settle(ms, done))

    /**
     * A track counts only when it is current and the player is playing, so one still resolving or
     * paused does not.
     */
    private fun playing(t: Track) = st.isPlaying && st.currentTrack?.id == t.id
    private fun List<Track>.ids() = map { it.id }
    private fun ids() = st.queue.ids()
    /**
     * Starts t within list and waits up to 60 s for it to play; the failure message carries the
     * whole state and the banners seen.
     */
    private fun play(t: Track, list: List<Track> = listOf(t)) {
        pc.playTrack(t, list)
        assertTrue("$st $banners", StandIns.settle(60_000) { playing(t) })
    }
    /**
     * single() fails the test when there is no notification or more than one.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    /**
     * Matches both titles the like button takes, "Save to Liked Songs" and "Remove from Liked
     * Songs", since each contains "Liked".
     */
    private fun likeAction() = notification().actions.map { it.title.toString() }.first { "Liked" in it }

    /**
     * Reads a private field of the controller by reflection and casts it; a wrong name throws
     * NoSuchFieldException and a wrong type a ClassCastException.
     */
    private inline fun <reified T> effect(name: String) =
        AuraPlayerController::class.java.getDeclaredField(name).apply { isAccessible = true }.get(pc) as T
    /**
     * Lands 800 ms before the end, so with paced audio the track finishes in under a second and
     * the end-of-track handling under test runs.
     */
    private fun seekNearEnd() = pc.seekTo(pc.exoPlayer.duration - 800)

    @Test fun playsWithinAListPausesResumesAndSeeks() {
        pc.setAutoRadioEnabled(false)
        val found = runBlocking { app.ytDlpEngine.searchTracks("Nova Harbor") }
        // found[1] is played inside the whole search result, so the queue must equal that list
        // with index 1 current.
        play(found[1], found)
        assertEquals(found.ids(), ids())
        assertEquals(1, st.currentIndex)
        assertTrue(st.resolvedStream!!.streamUrl.startsWith("${StandIns.webBase}/audio/${found[1].id}"))
        assertEquals(Player.STATE_READY, pc.exoPlayer.playbackState)
        await { st.positionMs > 300 && st.durationMs == pc.exoPlayer.duration }
        pc.togglePlayPause()
        settle(300)
        // The position is taken only after 300 ms so the pause has taken effect; 500 ms later it
        // must not have moved.
        val at = pc.exoPlayer.currentPosition
        settle(500)
        assertFalse(st.isPlaying)
        assertEquals(at, pc.exoPlayer.currentPosition)
        pc.togglePlayPause()
        await { st.isPlaying && st.positionMs > at + 300 }
        pc.seekTo(60_000)
        // The window starts 100 ms past the seek target, so it proves playback went on after the
        // seek, not only that the seek landed.
        await { st.isPlaying && st.positionMs in 60_100..65_000 }
    }

    @Test fun nextAndPreviousWithRestartPastThreeSeconds() {
        pc.setAutoRadioEnabled(false)
        // a track chosen while another still resolves cancels that resolve, which is no failure
        pc.playTrack(d)
        // Waits until d is mid-resolve, so choosing a really interrupts it.
        await { st.isResolvingStream }
        play(a, listOf(a, b, c))
        pc.skipNext()
        await { playing(b) }
        pc.seekTo(10_000)
        // At 10 s, past the three-second mark, previous restarts b in place: the index stays 1 and
        // the position drops under 3 s.
        pc.skipPrevious()
        assertEquals(1, st.currentIndex)
        assertTrue(pc.exoPlayer.currentPosition < 3_000)
        // Now under three seconds into b, previous moves back to a.
        pc.skipPrevious()
        await { playing(a) }
        assertEquals(0, st.currentIndex)
        assertTrue("$banners", banners.none { "Couldn't play" in it })
    }

    @Test fun shuffleVisitsEachTrackOnceThenStops() {
        pc.setAutoRadioEnabled(false)
        val list = listOf(a, b, c, d)
        play(a, list)
        // Shuffle starts with a already played, so the next three draws must be b, c and d in some
        // order.
        pc.toggleShuffle()
        assertTrue(st.shuffleEnabled)
        val seen = mutableSetOf(a.id)
        repeat(3) {
            pc.skipNext()
            await { st.isPlaying && st.currentTrack!!.id !in seen }
            seen += st.currentTrack!!.id
        }
        // Shuffle chooses the order of play without reordering the queue itself.
        assertEquals(list.ids(), ids())
        assertEquals(list.ids().toSet(), seen)
        val last = st.currentIndex
        // With every track played and repeat off, skipping next leaves the index unchanged.
        pc.skipNext()
        assertEquals(last, st.currentIndex)
        pc.toggleShuffle()
        settle(100)
        assertFalse(st.shuffleEnabled)
        // The watcher stores a banner only when it differs from the last one recorded, so exactly
        // these two shuffle banners appear, in order.
        assertEquals(listOf("Shuffle On", "Shuffle Off"), banners.filter { it.startsWith("Shuffle") })
    }

    @Test fun repeatAllWrapsRepeatOneReplaysOffMovesOn() {
        pc.setAutoRadioEnabled(false)
        play(b, listOf(a, b))
        // From off, one cycle gives mode 2, which wraps from b, the last track, back to a.
        pc.cycleRepeatMode()
        assertEquals(2, st.repeatMode)
        seekNearEnd()
        await { playing(a) }
        // The next cycle gives mode 1: a's end replays a, seen as a position back within its first
        // 3 s.
        pc.cycleRepeatMode()
        assertEquals(1, st.repeatMode)
        seekNearEnd()
        await { playing(a) && pc.exoPlayer.currentPosition in 1..3_000 }
        // Mode 0 again: a's end simply moves on to b.
        pc.cycleRepeatMode()
        assertEquals(0, st.repeatMode)
        seekNearEnd()
        await { playing(b) }
        // with auto radio on, the last track of a repeated queue fetches no mix, and the queue wraps
        pc.setAutoRadioEnabled(true)
        // Back to mode 2 with auto radio on; previous from b's start goes to a, and next returns
        // to b.
        pc.cycleRepeatMode()
        pc.skipPrevious()
        await { playing(a) }
        pc.skipNext()
        await { playing(b) && !st.isRadioLoading }
        // No mix was appended, so the queue is still a and b, and b's end wraps to a.
        assertEquals(listOf(a, b).ids(), ids())
        seekNearEnd()
        await { playing(a) }
    }

    @Test fun endOfQueueStopsWithoutAutoRadioAndContinuesWithIt() {
        pc.setAutoRadioEnabled(false)
        play(d)
        seekNearEnd()
        // With radio off and d the only track, the player reaches STATE_ENDED and the queue stays
        // just d.
        await { pc.exoPlayer.playbackState == Player.STATE_ENDED }
        assertFalse(st.isPlaying)
        assertEquals(listOf(d.id), ids())
        pc.togglePlayPause() // the ended track plays again from its start
        await { st.isPlaying && pc.exoPlayer.currentPosition < 3_000 }
        // the mix fetched at the end is for the ended track, not for one chosen meanwhile
        pc.setAutoRadioEnabled(true)
        // This one-shot listener chooses a the moment d ends, while the mix for d is still being
        // fetched.
        pc.exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) { pc.exoPlayer.removeListener(this); pc.playTrack(a) }
            }
        })
        seekNearEnd()
        await { playing(a) }
        // Three seconds on, a must still play at index 0, so the mix arriving for d neither
        // replaced nor moved it.
        settle(3_000)
        assertTrue("$st", playing(a) && st.currentIndex == 0)
        play(d)
        // Replaying d with radio on, a mix is appended after d, and d's end then moves to index 1,
        // the first mix track.
        await { st.queue.size > 1 }
        seekNearEnd()
        await { st.isPlaying && st.currentIndex == 1 }
        assertEquals(ids()[1], st.currentTrack!!.id)
    }

    @Test fun queuePlayNextAddRemoveMoveJumpClear() {
        pc.setAutoRadioEnabled(false)
        play(a, listOf(a, b))
        // playNext puts c straight after a and addToQueue puts d after that block, ahead of the
        // context track b, giving a c d b with the block at 1..2.
        pc.playNext(c)
        pc.addToQueue(d)
        assertEquals(listOf(a, c, d, b).ids(), ids())
        assertEquals(1..2, st.userQueueRange)
        // Moving b from 3 to 1 lands it inside the block, so the block count grows to 3.
        pc.moveQueueItem(3, 1)
        assertEquals(listOf(a, b, c, d).ids(), ids())
        assertEquals(3, st.userQueuedCount)
        pc.removeFromQueue(2)
        assertEquals(listOf(a, b, d).ids(), ids())
        assertEquals(2, st.userQueuedCount)
        // Jumping to d at 2 passes the whole block, leaving the count at 0.
        pc.jumpToQueueIndex(2)
        await { playing(d) }
        assertEquals(0, st.userQueuedCount)
        pc.jumpToQueueIndex(1)
        await { playing(b) }
        // With b current, clearing drops only d, the one track after it.
        pc.clearUpcomingQueue()
        assertEquals(listOf(a, b).ids(), ids())
        settle(200)
        assertTrue(banners.containsAll(listOf("Playing next", "Added to queue", "Queue cleared")))
    }

    @Test fun startRadioQueuesTheSeedThenItsMix() {
        pc.playTrack(b, listOf(b, c))
        // Radio for a replaces the b, c queue even though b was not awaited; a must end at index
        // 0.
        pc.startRadioForTrack(a)
        await { playing(a) && "Radio mix queued" in banners }
        // the seed, then its mix (fetched through the engine: never the seed, no repeats)
        assertEquals(0, st.currentIndex)
        assertEquals(a.id, ids()[0])
        // The mix must add at least one track and no id twice.
        assertTrue(ids().size > 1 && ids().distinct() == ids())
    }

    @Test fun failedStreamIsRetriedFreshOnceThenSkipped() {
        pc.setAutoRadioEnabled(false)
        // a stale cached link (no audio there) for a, a corrupt downloaded file for the second track
        app.ytDlpEngine.streamCache["${a.id}:${AudioQualityPreset.HIFI_MAX.name}"] =
            ResolvedStream(a, "${StandIns.webBase}/complete/search?q=x")
        val broken = File(app.filesDir, "broken.m4a").apply { writeText("not audio") }
        play(a, listOf(a, c.copy(localFilePath = broken.path), b))
        // a still plays, from a freshly resolved /audio/ link rather than the cached one.
        assertTrue(st.resolvedStream!!.streamUrl.contains("/audio/"))
        // Next reaches c's corrupt file; it is skipped and b plays, with exactly one "Skipped"
        // banner.
        pc.skipNext()
        await { playing(b) }
        assertEquals(listOf("Skipped unavailable track"), banners.filter { it.startsWith("Skipped") })
    }

    @Test fun sponsorBlockSkipsASegmentOnlyWhenOn() {
        val sb = Track("Fm8cYh2nUo7", "Concrete Verses", "Hollis Crane") // sponsor 60-75 s
        pc.setSponsorBlockEnabled(false)
        play(sb)
        pc.seekTo(59_500)
        // With SponsorBlock off, playback from 59.5 s runs into the 60-75 s segment instead of
        // jumping it.
        await { st.positionMs in 60_500..74_000 }
        pc.setSponsorBlockEnabled(true)
        play(sb)
        await { st.resolvedStream!!.sponsorSegments.isNotEmpty() }
        pc.seekTo(59_000)
        val from = SystemClock.uptimeMillis()
        await { st.positionMs >= 75_000 }
        // Playing 59 to 75 s through takes 16 s of paced audio, so reaching 75 s in under 8 s
        // means the segment was jumped.
        assertTrue(SystemClock.uptimeMillis() - from < 8_000) // skipped, not played through
        assertTrue("Skipped non-music section" in banners)
    }

    @Test fun settingsPersistAcrossARestart() {
        pc.setQualityPreset(AudioQualityPreset.DATA_SAVER)
        pc.setAutoRadioEnabled(false)
        pc.setSponsorBlockEnabled(false)
        // A second controller built on the same database and engine must load the three settings
        // saved just above.
        val restarted = AuraPlayerController(app, app.database, app.ytDlpEngine).state.value
        assertEquals(AudioQualityPreset.DATA_SAVER, restarted.qualityPreset)
        assertFalse(restarted.autoRadioEnabled)
        assertFalse(restarted.sponsorBlockEnabled)
    }

    @Test fun playbackPresetsSetSpeedAndPitch() {
        play(a)
        for (preset in PlaybackPreset.values()) {
            pc.setPlaybackPreset(preset)
            assertEquals(PlaybackParameters(preset.speed, preset.pitch), pc.exoPlayer.playbackParameters)
            assertEquals(preset, st.playbackPreset)
        }
        // After all presets, playback continues and the last banner is the last preset's label.
        await { st.isPlaying && st.positionMs > 500 && banners.lastOrNull() == PlaybackPreset.values().last().label }
    }

    @Test fun equalizerPresetBandAndBassBoost() {
        play(a)
        pc.setEqualizerEnabled(true)
        val eq = effect<Equalizer>("equalizer")
        assertTrue(st.eqEnabled && eq.enabled)
        // Five bands come from Robolectric's equalizer, the Rock and Jazz presets from
        // DeviceEqualizer.
        assertEquals(5, st.eqBands.size)
        assertEquals(listOf("Rock", "Jazz"), st.eqPresets)
        pc.applyEqPreset("Jazz")
        assertEquals("Jazz", st.selectedEqPreset)
        // Jazz is preset index 1 in the effect.
        assertEquals(1, eq.currentPreset.toInt())
        pc.setEqBandLevel(0, 300)
        assertEquals(300, st.eqBands[0].levelMb)
        assertEquals(300, eq.getBandLevel(0).toInt())
        // A manual band change turns the selected preset into Custom.
        assertEquals("Custom", st.selectedEqPreset)
        pc.setBassBoost(600)
        assertEquals(600, st.bassBoostStrength)
        // The effect takes this strength only because DeviceBassBoost reports strength support.
        assertEquals(600, effect<BassBoost>("bassBoost").roundedStrength.toInt())
    }

    @Test fun sleepTimerPausesAfterMinutesAndAtTrackEnd() {
        play(c)
        pc.setSleepTimerMinutes(1)
        assertEquals(60L, st.sleepTimerRemainingSec)
        // Idling the main looper a second at a time moves the clock 30 s; the 25..35 window allows
        // for tick timing.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS) }
        assertTrue(st.sleepTimerRemainingSec in 25L..35L)
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS) }
        // After 60 s in all, the timer pauses playback, reports expiry and shows 0 left.
        await { !st.isPlaying && "Sleep timer expired" in banners }
        assertEquals(0L, st.sleepTimerRemainingSec)
        pc.togglePlayPause()
        // Resumed, then set to stop at the end of c; reaching its end must pause and keep c
        // current rather than move on.
        pc.setSleepAtEndOfTrack()
        seekNearEnd()
        await { pc.exoPlayer.playbackState == Player.STATE_ENDED || st.currentIndex != 0 }
        assertFalse(st.isPlaying)
        assertEquals(c.id, st.currentTrack!!.id)
        assertTrue("Sleep timer paused playback" in banners)
    }

    @Test fun historyRecordsStartedPlaysAndClears() {
        play(a)
        // Each started play raises playCount by one; the DAO is read through runBlocking inside
        // the poll.
        await { runBlocking { dao.getHistoryItem(a.id) }?.playCount == 1 }
        play(a)
        await { runBlocking { dao.getHistoryItem(a.id) }?.playCount == 2 }
        // The listening log holds one entry per play, both for a.
        assertEquals(listOf(a.id, a.id), pc.listening.read(0, Long.MAX_VALUE).map { it.track.id })
        pc.clearListening()
        await { "Listening history cleared" in banners }
        // Clearing removes the history row as well as the log.
        assertEquals(null, runBlocking { dao.getHistoryItem(a.id) })
        assertTrue(pc.listening.read(0, Long.MAX_VALUE).isEmpty())
    }

    @Test fun serviceSessionTakesLikeNextAndPreviousFromAController() {
        pc.setAutoRadioEnabled(false)
        play(a, listOf(a, b))
        // Playing starts AuraPlaybackService, which Robolectric records as the next started
        // service.
        assertEquals(AuraPlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val session = service.get().sessions.single()
        // The controller's own connection to the single session must exist before like state is
        // checked.
        await { session.connectedControllers.isNotEmpty() } // the controller's own
        pc.toggleLikeCurrentTrack()
        await { "Saved to Liked Songs" in banners && runBlocking { dao.isLiked(a.id) } }
        await { likeAction() == "Remove from Liked Songs" } // the notification's button
        // An outside MediaController connects through the service's session token.
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, AuraPlaybackService::class.java))).buildAsync()
        await { future.isDone }
        val mc = future.get()
        assertTrue(mc.isConnected && mc.isPlaying)
        assertEquals("Glass Lanterns", mc.mediaMetadata.title.toString())
        // The custom TOGGLE_LIKE command undoes the like made through the controller, and the
        // notification button flips back.
        mc.sendCustomCommand(SessionCommand("com.solvitec.player.TOGGLE_LIKE", Bundle.EMPTY), Bundle.EMPTY)
        await { "Removed from Liked Songs" in banners && !runBlocking { dao.isLiked(a.id) } }
        await { likeAction() == "Save to Liked Songs" }
        // next and previous (the notification's buttons) go through the controller's queue
        assertTrue(mc.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
        mc.seekToNext()
        await { playing(b) && mc.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS) }
        // At b, the last of two tracks with radio off, next is no longer offered.
        await { !mc.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT) }
        mc.seekToPrevious()
        await { playing(a) }
        mc.release()
    }

    @Test fun artworkGivesPaletteColoursAndReachesTheNotification() {
        val t = runBlocking { app.ytDlpEngine.searchTracks("Glass Lanterns") }.first { it.id == a.id }
        play(t)
        // Waits until the palette has moved the dominant colour off PlayerUiState's default and
        // artwork bytes reach the player's metadata.
        await { st.dominantColor != PlayerUiState().dominantColor && pc.exoPlayer.mediaMetadata.artworkData != null }
        val colour = 0xFF5E548E.toInt() // the catalog's colour for this track
        // The bitmap keeps the exact pixel; the palette colour, the encoded artwork bytes and the
        // notification icon are only checked as near.
        assertEquals(colour, pc.artworkBitmap.value!!.getPixel(0, 0))
        assertNear(colour, st.dominantColor.toArgb())
        val art = pc.exoPlayer.mediaMetadata.artworkData!!.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertNear(colour, art.getPixel(0, 0))
        val note = notification()
        assertEquals("Glass Lanterns", note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Nova Harbor", note.extras.getString(Notification.EXTRA_TEXT))
        assertNear(colour, (note.getLargeIcon().loadDrawable(app) as BitmapDrawable).bitmap.getPixel(0, 0))
    }

    @Test fun widgetShowsThePlayingTrackAndItsButtonsAct() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(SolviTecWidgetProvider::class.java, R.layout.widget_aura_player)
        // Looks the view up again on each call, so reads follow the latest widget update.
        fun view(v: Int) = widgets.getViewFor(id).findViewById<View>(v)!!
        fun text(v: Int) = (view(v) as TextView).text.toString()
        fun cover() = ((view(R.id.widget_cover) as ImageView).drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)
        pc.setAutoRadioEnabled(false)
        // Only two search results, those with known catalog colours, make up the queue.
        val colour = mapOf("tW4rbQ7nXe1" to 0xFF2A6F97.toInt(), a.id to 0xFF5E548E.toInt()) // the catalog's
        val list = runBlocking { app.ytDlpEngine.searchTracks("Nova Harbor") }.filter { it.id in colour }
        play(list[0], list)
        view(R.id.widget_btn_next).performClick()
        // Next from the widget must switch both the track and the cover to the second colour.
        await { playing(list[1]) && cover() == colour[list[1].id] }
        assertEquals(st.currentTrack!!.displayTitle.lowercase(), text(R.id.widget_title))
        // The widget shows title and artist lowercased.
        assertEquals("nova harbor", text(R.id.widget_artist))
        view(R.id.widget_btn_play).performClick()
        await { !st.isPlaying }
        view(R.id.widget_btn_prev).performClick()
        await { playing(list[0]) && cover() == colour[list[0].id] }
        assertEquals(st.currentTrack!!.displayTitle.lowercase(), text(R.id.widget_title))
        view(R.id.widget_root).performClick()
        // Tapping the root launches MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun widgetAtItsMinimumSizeShowsTitleArtistAndWholeButtons() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(SolviTecWidgetProvider::class.java, R.layout.widget_aura_player)
        pc.setAutoRadioEnabled(false)
        play(c)
        val root = widgets.getViewFor(id)
        val dp = app.resources.displayMetrics.density
        // Measured and laid out exactly at 250 by 60 dp, converted to pixels with the display
        // density.
        root.measure(View.MeasureSpec.makeMeasureSpec((250 * dp).toInt(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec((60 * dp).toInt(), View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        // Each child's rectangle is turned into root coordinates, so the containment check
        // compares like with like.
        fun bounds(v: Int) = root.findViewById<View>(v)!!.let { Rect(0, 0, it.width, it.height).apply { (root as ViewGroup).offsetDescendantRectToMyCoords(it, this) } }
        assertEquals("long horizon", root.findViewById<TextView>(R.id.widget_title)!!.text.toString())
        for (v in listOf(R.id.widget_title, R.id.widget_artist)) assertTrue("${bounds(v)}", bounds(v).width() > 0)
        for (v in listOf(R.id.widget_btn_prev, R.id.widget_btn_play, R.id.widget_btn_next)) {
            // Each button must lie wholly inside the root, not clipped at its edge.
            assertTrue("${bounds(v)} in ${root.width}", Rect(0, 0, root.width, root.height).contains(bounds(v)))
        }
    }
}

/**
 * Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha, each allowed to
 * differ by up to 15: 0x5E against 0x6C passes, against 0x6E fails.
 */
private fun assertNear(expected: Int, actual: Int) = (0..16 step 8).forEach {
    assertTrue("${Integer.toHexString(actual)} ~ ${Integer.toHexString(expected)}", Math.abs((expected shr it and 255) - (actual shr it and 255)) < 16)
}

/**
 * Robolectric's AudioTrack counts every byte written as played at once; a device plays them in
 * real time. Here the playback head follows the looper's clock, so 10 ms of settling plays 10 ms.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    /**
     * The real AudioTrack behind this shadow, read for its play state and sample rate.
     */
    @field:RealObject private lateinit var track: AudioTrack
    /**
     * Frames played so far, kept fractional so frequent short polls lose no time to rounding.
     */
    private var played = 0.0
    private var at = 0L

    @Implementation override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.elapsedRealtimeNanos()
        // While playing, adds the time since the last poll at the track's sample rate, e.g. 10 ms
        // at 44 100 Hz adds 441 frames.
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - at) * track.sampleRate / 1e9
        // The timestamp moves even when not playing, so a paused stretch is never counted later.
        at = now
        // Capped at Robolectric's own head position, which counts everything written, so the head
        // never passes the data.
        played = minOf(played, super.getPlaybackHeadPosition().toDouble())
        return played.toInt()
    }

    /**
     * Restarts the clock on play so time spent stopped before it is not counted.
     */
    @Implementation override fun play() { super.play(); at = SystemClock.elapsedRealtimeNanos() }

    /**
     * Flushing discards queued audio, so the paced count starts again from zero.
     */
    @Implementation override fun flush() { super.flush(); played = 0.0 }
}

/**
 * Packs values in native byte order, shorts as 2 bytes and all others as 4-byte ints; flip leaves
 * the limit at what was written, e.g. two shorts give 4 readable bytes of the 8 allocated.
 */
private fun values(vararg v: Number): ByteBuffer =
    ByteBuffer.allocate(v.size * 4).order(ByteOrder.nativeOrder()).apply {
        v.forEach { if (it is Short) putShort(it) else putInt(it.toInt()) }
        flip()
    }

/**
 * Robolectric's Equalizer knows only its 5 bands and answers a 4-byte 0 for anything else, which a
 * 2-byte band level cannot take; a device's has a level range, centre frequencies and presets.
 */
@Implements(Equalizer::class)
class DeviceEqualizer : ShadowEqualizer() {
    /**
     * The first int of the request picks the parameter; a second int, read only when 8 or more
     * bytes are given, is its band or preset index, else 0. Unhandled parameters fall back to
     * Robolectric.
     */
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        val p = parameter.order(ByteOrder.nativeOrder())
        val arg = if (p.limit() >= 8) p.getInt(4) else 0
        return when (p.getInt(0)) {
            1 -> Optional.of(values((-1500).toShort(), 1500.toShort())) // level range (mB)
            2 -> Optional.of(values(0.toShort())) // band level
            // Each band's frequency is four times the one before: band 0 gives 60 000, band 1 240
            // 000, band 2 960 000.
            3 -> Optional.of(values(60_000 shl (2 * arg))) // centre frequency (mHz)
            7 -> Optional.of(values(2.toShort())) // number of presets
            // The preset name at the given index, returned null-terminated.
            8 -> Optional.of(ByteBuffer.wrap("${listOf("Rock", "Jazz")[arg]}\u0000".toByteArray()))
            else -> super.getDefaultParameter(parameter)
        }
    }
}

/** A device's bass boost supports a strength; Robolectric's answers 0 (unsupported). */
@Implements(BassBoost::class)
class DeviceBassBoost : ShadowAudioEffect() {
    /**
     * A request whose first int is 0 gets the int 1, so the effect reports strength as supported;
     * every other request goes to Robolectric.
     */
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> =
        if (parameter.order(ByteOrder.nativeOrder()).getInt(0) == 0) Optional.of(values(1)) else super.getDefaultParameter(parameter)
}
