/*
 * Runs the settings overlay inside a launched MainActivity under Robolectric and checks each
 * control twice, by its rendered node and by the controller state read through st. launch() takes
 * the activity's AuraViewModel and replaces the content with SettingsScreen alone, wiring its
 * callbacks to that view model and to app.playerController, so a click reaches the very controller
 * the assertions read. DeviceEqualizer backs every Equalizer in the class, and each test gets its
 * own scenario, closed in @After.
 */
package com.solvitec.player.ui

import android.media.audiofx.Equalizer
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solvitec.player.AuraApplication
import com.solvitec.player.MainActivity
import com.solvitec.player.StandIns
import com.solvitec.player.model.AudioQualityPreset
import com.solvitec.player.model.PlaybackPreset
import com.solvitec.player.service.AuraPlayerController
import com.solvitec.player.ui.screens.SettingsScreen
import com.solvitec.player.ui.theme.SolviTecTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Optional

/**
 * The settings overlay in the started app (MainActivity, its view model, the app's controller and
 * engine with the stand-ins). No opener is on this branch yet, so the activity shows the screen
 * wired as AuraRootApp wires it; a tall screen keeps every card composed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp", shadows = [DeviceEqualizer::class])
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val app get() = ApplicationProvider.getApplicationContext<AuraApplication>()
    private val pc get() = app.playerController
    private val st get() = pc.state.value
    /**
     * Held outside the composition so the screen's back callback can set it false and drop
     * SettingsScreen from the content, which backClosesTheScreen checks.
     */
    private val open = mutableStateOf(true)
    private lateinit var vm: AuraViewModel

    @Before fun launch() {
        StandIns.start()
        StandIns.giveNetwork()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { a ->
            vm = ViewModelProvider(a)[AuraViewModel::class.java]
            a.setContent { SolviTecTheme { if (open.value) {
                SettingsScreen(
                    vm.playerState.collectAsState().value, vm.browseState.collectAsState().value, vm.engineStatus.collectAsState().value,
                    { open.value = false }, pc::setPlaybackPreset, pc::applyEqPreset, pc::setEqualizerEnabled, pc::setEqBandLevel,
                    pc::setBassBoost, pc::setSleepTimerMinutes, pc::setSleepAtEndOfTrack, pc::setQualityPreset,
                    pc::setSponsorBlockEnabled, pc::setAutoRadioEnabled, vm::setSponsorBlockRemoveOnDownload,
                    { vm.triggerYtDlpUpdate("nightly") }, vm::clearYtDlpCache, PaddingValues(),
                )
            } } }
        }
    }

    @After fun close() {
        scenario.close()
        StandIns.endProcess()
    }

    @Test fun backClosesTheScreen() {
        rule.onNodeWithText("settings & sound").assertExists()
        rule.onNodeWithContentDescription("back to settings").performClick()
        rule.onNodeWithText("settings & sound").assertDoesNotExist()
    }

    @Test fun playbackPresetPillAppliesSpeedAndPitch() {
        rule.onNodeWithText("nightcore").performClick()
        rule.onNodeWithText("nightcore").assertIsSelected()
        rule.onNodeWithText("original").assertIsNotSelected()
        assertEquals(PlaybackPreset.NIGHTCORE, st.playbackPreset)
        assertEquals(1.22f, pc.exoPlayer.playbackParameters.speed)
        assertEquals(1.22f, pc.exoPlayer.playbackParameters.pitch)
    }

    @Test fun equalizerSwitchPresetBandAndBassBoost() {
        // Index 0 relies on the equalizer switch being the first toggleable node on the screen.
        val eqSwitch = rule.onAllNodes(isToggleable())[0]
        eqSwitch.performClick()
        eqSwitch.assertIsOn()
        assertEquals(listOf("Flat", "Rock"), st.eqPresets)
        // The label is lower case; the click-action matcher keeps the match to the preset pill
        // rather than any other node whose text reads rock.
        val rock = rule.onNode(hasText("rock") and hasClickAction())
        rock.performClick()
        rock.assertIsSelected()
        // These are DeviceEqualizer's Rock levels, which its native_setParameter writes into each
        // band when the preset is used.
        assertEquals(listOf(500, 300, -100, 200, 400), st.eqBands.map { it.levelMb })
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Sliders 0..4 are taken as the five bands and 5 as bass boost; moving band 2 to -300 mB
        // (-3 dB) must switch the selected preset to Custom.
        sliders[2].performSemanticsAction(SemanticsActions.SetProgress) { it(-300f) }
        assertEquals(-300, st.eqBands[2].levelMb)
        assertEquals("Custom", st.selectedEqPreset)
        rule.onNodeWithText("-3 db").assertExists()
        // A strength of 750 is labelled 75%, so the label reads it on a scale of 1000.
        sliders[5].performSemanticsAction(SemanticsActions.SetProgress) { it(750f) }
        rule.onNodeWithText("75%").assertExists()
        assertEquals(750, st.bassBoostStrength)
        eqSwitch.performClick()
        eqSwitch.assertIsOff()
        assertFalse(st.eqEnabled)
    }

    @Test fun sleepTimerEndOfSongMinutesCountdownAndPause() {
        rule.onNodeWithText("end of song").performClick()
        rule.onNodeWithText("end of song").assertIsSelected()
        rule.onNodeWithText("stopping after this song").assertExists()
        // Set so that the timer's expiry has playback to stop, which the final playWhenReady check
        // depends on.
        pc.exoPlayer.playWhenReady = true
        rule.onNodeWithText("15m").performClick()
        // 15m is 900 s; after 2.5 s two whole seconds have been counted, leaving 898 s, shown as
        // 14:58. Picking minutes also deselects end of song.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        rule.onNodeWithText("pausing in 14:58").assertExists()
        rule.onNodeWithText("15m").assertIsSelected()
        rule.onNodeWithText("end of song").assertIsNotSelected()
        // Advances the main looper one second at a time until the countdown reaches zero, so a 900
        // s timer ends within about 900 passes.
        while (st.sleepTimerRemainingSec > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Sleep timer expired", st.bannerNotification)
        assertFalse(pc.exoPlayer.playWhenReady)
        // Index 1 assumes one node reading off comes before the sleep timer's off pill; that pill
        // being selected shows the timer was reset.
        rule.onAllNodesWithText("off")[1].assertIsSelected()
    }

    @Test fun qualitySponsorBlockAutoRadioAndDownloadCutPersistAcrossRestart() {
        rule.onNodeWithText("data saver").performClick()
        rule.onNodeWithText("data saver").assertIsSelected()
        for (label in listOf("skip sponsor segments", "auto radio when the queue ends")) {
            rule.onNodeWithText(label).assertIsOn().performClick().assertIsOff()
        }
        rule.onNodeWithText("remove sponsor segments from downloads").assertIsOff().performClick().assertIsOn()
        // A fresh controller and view model built on the same app and database load their settings
        // anew, so they see only what was saved, not the live state.
        val restarted = AuraPlayerController(app, app.database, app.ytDlpEngine).state.value
        assertEquals(AudioQualityPreset.DATA_SAVER, restarted.qualityPreset)
        assertFalse(restarted.sponsorBlockEnabled || restarted.autoRadioEnabled)
        assertTrue(AuraViewModel(app).browseState.value.sponsorBlockRemoveOnDownload)
    }

    @Test fun engineStatusUpdateAndClearCache() {
        assertTrue(StandIns.settle(30_000) { vm.engineStatus.value.initialized })
        rule.onNodeWithText("update").performClick()
        // The update's message goes to the engine card and the banner (the app's own silent
        // update after init may have installed the newest release first).
        assertTrue(StandIns.settle(60_000) { st.bannerNotification.let { it != null && it == vm.engineStatus.value.userMessage } })
        val status = vm.engineStatus.value
        assertTrue(status.userMessage, status.userMessage.startsWith("Updated engine to") || status.userMessage == "Already on latest (${status.version})")
        rule.onNodeWithText(status.userMessage).assertExists()
        rule.onNodeWithText("yt-dlp ${status.version} · ready").assertExists()
        rule.onNodeWithText("clear cache").performClick()
        assertTrue(StandIns.settle(30_000) { st.bannerNotification == "Cache cleared" })
    }
}

/**
 * A device's equalizer: Robolectric's has no presets, a level range of 0..0 and cannot read a band
 * level. This one has five bands of -15..+15 dB and two presets, "Flat" and "Rock", whose band
 * levels usePreset applies.
 */
@Implements(Equalizer::class)
class DeviceEqualizer : ShadowEqualizer() {
    private val presets = listOf("Flat" to listOf(0, 0, 0, 0, 0), "Rock" to listOf(500, 300, -100, 200, 400))

    /**
     * Flipping after the fill sets the limit to the bytes written, so a 32-byte name buffer
     * holding Rock reads back as 4 bytes.
     */
    private fun buf(size: Int, fill: ByteBuffer.() -> Unit) =
        Optional.of(ByteBuffer.allocate(size).order(ByteOrder.nativeOrder()).apply(fill).apply { flip() })

    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        // A duplicate carries its own byte order, so switching to native order leaves the caller's
        // buffer as it was; the absolute reads below move no position either.
        val p = parameter.duplicate().order(ByteOrder.nativeOrder())
        // The keys follow Equalizer's parameter codes: 1 level range, 2 band level, 3 centre
        // frequency, 7 preset count, 8 preset name; any other code falls back to Robolectric's
        // shadow.
        return when (p.getInt(0)) {
            1 -> buf(4) { putShort(-1500); putShort(1500) }
            2 -> buf(2) { putShort(0) }
            // Centre frequencies are returned in milliHertz, so band 0 gives 60 × 1000 = 60000;
            // the band index is read from bytes 4..7 of the key.
            3 -> buf(4) { putInt(intArrayOf(60, 230, 910, 3600, 14000)[p.getInt(4)] * 1000) }
            7 -> buf(2) { putShort(presets.size.toShort()) }
            8 -> buf(32) { put(presets[p.getInt(4)].first.toByteArray()) }
            else -> super.getDefaultParameter(parameter)
        }
    }

    @Implementation override fun native_setParameter(psize: Int, param: ByteArray, vsize: Int, value: ByteArray): Int {
        val p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder())
        // Code 6 selects a preset: before the selection itself is stored, each of its band levels
        // is written through the parent under a key of 2 followed by the band index, so later band
        // reads show the preset's levels.
        if (p.getInt(0) == 6) presets[ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0).toInt()].second.forEachIndexed { band, mb ->
            val key = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putInt(2).putInt(band).array()
            super.native_setParameter(8, key, 2, ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(mb.toShort()).array())
        }
        return super.native_setParameter(psize, param, vsize, value)
    }
}
