package com.solvitec.player

import android.app.Application
import android.net.ConnectivityManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solvitec.player.model.HomeShelf
import com.solvitec.player.model.Track
import com.solvitec.player.service.AuraPlaybackService
import com.solvitec.player.service.PacedAudioTrack
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.AuraViewModel
import com.solvitec.player.ui.BrowseUiState
import com.solvitec.player.ui.screens.HomeScreen
import com.solvitec.player.ui.theme.SolviTecTheme
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The home tab through MainActivity on the stand-ins, then the feed's rules on the screen itself. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val app get() = ApplicationProvider.getApplicationContext<AuraApplication>()
    private val vm: AuraViewModel get() {
        var v: AuraViewModel? = null
        scenario!!.onActivity { v = ViewModelProvider(it)[AuraViewModel::class.java] }
        return v!!
    }
    private val browse get() = vm.browseState.value
    private val history get() = vm.historyTracks.value.map { it.id }
    private val player get() = app.playerController.state.value
    private val playing get() = player.queue.getOrNull(player.currentIndex)?.id to player.queue.map { it.id }

    @Before fun standIns() = StandIns.start()

    @After fun close() {
        scenario?.close()
        service?.destroy()
        StandIns.endProcess()
    }

    private var service: ServiceController<AuraPlaybackService>? = null

    private fun bindPlaybackService() { service = StandIns.playbackService() }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /** The reverse of StandIns.giveNetwork: the network loses its internet capability. */
    private fun takeNetwork() {
        val cm = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
    }

    private val shelfIds = listOf("trending_global", "late_night_aura", "high_voltage", "timeless_icons")
    private fun refreshed() = assertTrue(StandIns.settle(120_000) {
        !browse.isRefreshingHome && browse.homeShelves.map { it.id } == shelfIds
    })

    /** The home list is the first scrollable node, the mood chips' row the second. */
    private fun home(list: Int = 0) = rule.onAllNodes(hasScrollToNodeAction())[list]
    private fun scrollTo(text: String, list: Int = 0) = home(list).performScrollToNode(hasText(text))

    /** The titles of the tiles under the "quick picks" heading (each tile is one node of the home list). */
    private fun quickPickTitles() = home().fetchSemanticsNode().children
        .map { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }
        .dropWhile { it != "quick picks" }.drop(1).take(6)

    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

    @Test fun feedShowsTheRefreshedShelvesThatARestartShowsFromTheCache() {
        StandIns.giveNetwork()
        launch()
        shows("TRILOX")
        rule.onNode(listOf("good morning", "good afternoon", "good evening", "late night").map(::hasText).reduce { a, b -> a or b }).assertExists()
        refreshed()
        shows("Honey & Static")
        scrollTo("desi & indie picks")
        scenario!!.close()
        // A new launch offline cannot refresh: the shelves come from the cache.
        takeNetwork()
        launch()
        assertTrue(StandIns.settle(10_000) { browse.homeShelves.map { it.id } == shelfIds })
        scrollTo("desi & indie picks")
    }

    @Test fun offlineBannerAndStarterShelvesShowAtOnceAndRetryRefreshesOnceTheNetworkIsBack() {
        launch()
        shows("you're offline")
        shows("After Hours") // the starter shelves' seventh track is the featured one
        StandIns.giveNetwork()
        rule.onNodeWithText("retry").performClick()
        refreshed()
        rule.onNodeWithText("you're offline").assertDoesNotExist()
        shows("Honey & Static")
    }

    @Test fun feedPlaysWithinItsListsHistoryComesFirstAndRadioStartsFromTheFeaturedTrack() {
        StandIns.giveNetwork()
        bindPlaybackService()
        launch()
        refreshed()
        // Each play enters the history, which leads the quick picks and moves the featured track on.
        // The player plays fast here: "stop after this song" and a pause once a track has started keep
        // each play to its one track.
        fun tap(node: SemanticsNodeInteraction) = app.playerController.setSleepAtEndOfTrack().also { node.performClick() }
        fun played(id: String) {
            assertTrue(StandIns.settle(30_000) { history.firstOrNull() == id })
            app.playerController.exoPlayer.pause()
            assertTrue(StandIns.settle(5_000) { !player.isPlaying })
        }
        home().performScrollToIndex(3) // each item at the top, clear of the player dock once it shows
        tap(rule.onNodeWithText("Paper Moon Waltz"))
        assertEquals("Ji8wSf3dNq1" to listOf("Gf6tUz2mWo8", "Ji8wSf3dNq1", "tW4rbQ7nXe1", "Ot6jNs3gVy8", "Fm8cYh2nUo7", "Cx2pRk7mHe5"), playing)
        played("Ji8wSf3dNq1")
        home().performScrollToIndex(2)
        rule.onNode(hasText("in the spotlight") and hasText("Honey & Static")).assertExists()
        tap(rule.onNodeWithText("listen"))
        assertEquals("Rt5yEc9vBn2" to listOf("Rt5yEc9vBn2", "Zq9cR1uYh3F", "Ep7nMv2cXr4", "Wd3qLg6hPs7"), playing)
        played("Rt5yEc9vBn2")
        home().performScrollToIndex(3)
        assertEquals(listOf("Honey & Static", "Paper Moon Waltz", "Freeway Hymn"), quickPickTitles().take(3))
        home().performScrollToIndex(2)
        rule.onNode(hasText("in the spotlight") and hasText("Gravity Slow")).assertExists()
        tap(rule.onNodeWithContentDescription("start radio"))
        assertEquals("Cx2pRk7mHe5" to listOf("Cx2pRk7mHe5"), playing)
        assertTrue(StandIns.settle(30_000) { player.queue.size > 1 }) // the mix is appended
        played("Cx2pRk7mHe5")
        home().performScrollToKey("shelf_high_voltage")
        tap(rule.onAllNodesWithText("play all")[0])
        assertEquals("Zq9cR1uYh3F" to listOf("Zq9cR1uYh3F", "Ep7nMv2cXr4", "Wd3qLg6hPs7"), playing)
        played("Zq9cR1uYh3F")
        home().performScrollToKey("shelf_high_voltage")
        tap(rule.onNodeWithText("Skyline Letters"))
        // (a radio mix may follow once the shelf's last track plays)
        assertEquals("Wd3qLg6hPs7" to listOf("Ep7nMv2cXr4", "Wd3qLg6hPs7"), playing.first to player.queue.take(2).map { it.id })
    }

    @Test @Config(shadows = [PacedAudioTrack::class]) fun moodChipLoadsItsTracksThatPlayWithinTheMoodAndAllReturnsToTheFeed() {
        StandIns.giveNetwork()
        bindPlaybackService()
        launch()
        // "for you" tapped while a mood loads cancels that load, which is no failure
        val model = vm // read once: the getter lets the main looper run
        model.selectMood(model.moods.first { it.id == "chill" })
        val loading = AuraViewModel::class.java.getDeclaredField("moodJob").apply { isAccessible = true }.get(model) as Job
        model.selectMood(model.moods.first())
        assertTrue(StandIns.settle { loading.isCompleted })
        assertEquals(null to false, browse.moodError to browse.isLoadingMood)
        rule.onNodeWithText("chill & lo-fi").performClick()
        rule.onNodeWithText("quick picks").assertDoesNotExist()
        assertEquals(2, rule.onAllNodesWithText("chill & lo-fi").fetchSemanticsNodes().size) // chip and header
        assertTrue(StandIns.settle(60_000) { browse.moodTracks.isNotEmpty() })
        val mood = browse.moodTracks.map { it.id }
        assertEquals(listOf("hR8sYw2cNf4", "Mx3oP6gDv2S"), mood)
        rule.onNodeWithText("Night Bus Loop", substring = true).performClick()
        assertEquals("Mx3oP6gDv2S" to mood, playing)
        assertEquals(2, rule.onAllNodesWithContentDescription("more options").fetchSemanticsNodes().size)
        rule.onAllNodesWithContentDescription("more options")[0].performClick() // the track menu of Rain on Tin
        rule.onNodeWithText("add to queue").performScrollTo().performClick()
        assertTrue(StandIns.settle(5_000) { player.userQueuedCount == 1 && player.queue[player.currentIndex + 1].id == "hR8sYw2cNf4" })
        rule.onNodeWithText("for you").performClick()
        shows("quick picks")
        assertTrue(browse.moodTracks.isEmpty())
    }

    @Test fun settingsButtonOpensTheSettingsScreenAndBackReturns() {
        launch()
        StandIns.settle(8_000) { app.ytDlpEngine.status.value.initialized } // the start has settled
        rule.onNodeWithContentDescription("settings and sound").performClick()
        shows("settings & sound")
        rule.onNodeWithContentDescription("back to settings").performClick()
        rule.onNodeWithText("settings & sound").assertDoesNotExist()
        shows("TRILOX")
    }

    @Test fun moodWhoseSearchFindsNothingShowsTheErrorCardWithRetry() {
        StandIns.giveNetwork()
        launch()
        scrollTo("anime & j-pop", list = 1)
        rule.onNodeWithText("anime & j-pop").performClick()
        assertTrue(StandIns.settle(60_000) { browse.moodError != null })
        shows("couldn't load mix")
        shows("No songs found for Anime & J-Pop.")
        // The retry selects the mood again: offline now, it fails at once with that reason.
        takeNetwork()
        rule.onNodeWithText("try again").performClick()
        shows("You're offline. Check your connection.")
        shows("try again")
    }

    /**
     * The feed's rules: history first, at most six quick picks, a featured seventh, shelves without
     * the tracks above; the error card without quick picks; a loading mood's rows.
     */
    @Test fun feedDeduplicatesHistoryAndShelvesAndShowsItsErrorAndLoadingStates() {
        launch()
        fun t(n: String) = Track(n, n, "Artist $n")
        val state = mutableStateOf(BrowseUiState(homeShelves = listOf(
            HomeShelf("a", "Alpha", "first", listOf(t("Old 2")) + (1..6).map { t("Song $it") }),
            HomeShelf("b", "Beta", "second", listOf(t("Song 1"), t("Song 7"))),
        )))
        val history = mutableStateOf(listOf(t("Old 1"), t("Old 2")))
        var retries = 0
        scenario!!.onActivity {
            it.setContent {
                SolviTecTheme {
                    HomeScreen(state.value, PlayerUiState(), emptyList(), history.value, emptySet(), {}, { retries++ },
                        { _, _ -> }, {}, {}, {}, PaddingValues())
                }
            }
        }
        rule.onNode(hasText("in the spotlight") and hasText("Song 5")).assertExists()
        scrollTo("quick picks")
        assertEquals(listOf("Old 1", "Old 2", "Song 1", "Song 2", "Song 3", "Song 4"), quickPickTitles())
        scrollTo("alpha")
        rule.onNode(hasScrollToNodeAction() and hasAnyChild(hasText("Song 6"))).onChildren().assertCountEquals(1)
        scrollTo("beta")
        rule.onNode(hasScrollToNodeAction() and hasAnyChild(hasText("Song 7"))).onChildren().assertCountEquals(1)
        // Six distinct tracks: quick picks alone, no featured card and no shelf left.
        history.value = emptyList()
        state.value = BrowseUiState(homeShelves = listOf(HomeShelf("a", "Alpha", "first", (1..6).map { t("Song $it") })))
        rule.onNodeWithText("in the spotlight").assertDoesNotExist()
        rule.onNodeWithText("alpha").assertDoesNotExist()
        shows("quick picks")
        // A failed load with nothing to pick from shows the error card, whose retry refreshes.
        state.value = BrowseUiState(homeShelves = emptyList(), homeError = "Couldn't load recommendations.")
        shows("unable to load home")
        rule.onNodeWithText("retry").performClick()
        assertEquals(1, retries)
        // A loading mood: its header and six loading rows (items 3 to 8) under the header and chips.
        state.value = BrowseUiState(selectedMoodId = "chill", isLoadingMood = true, moodError = "old error")
        shows("mix")
        rule.onNodeWithText("couldn't load mix").assertDoesNotExist()
        home().performScrollToIndex(8)
        assertTrue(runCatching { home().performScrollToIndex(9) }.isFailure)
    }
}
