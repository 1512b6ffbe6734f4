/*
 * Drives the search tab through MainActivity and the AuraViewModel from its ViewModelProvider,
 * with PacedAudioTrack shadowing audio output and the local web server that StandIns starts
 * answering the engine. Each test acts through the text field, the chips and rows, or calls the
 * view model directly, then waits with StandIns.settle until browseState stops searching before it
 * checks results, suggestions, the corrected query, recent searches, errors, offline notices and
 * playback. Only tests that play bind the playback service, so @After destroys it only when it was
 * set. endProcess then clears the view-model factory and the database singleton for the next
 * test's app.
 */
package com.solvitec.player

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solvitec.player.model.SearchFilter
import com.solvitec.player.model.Track
import com.solvitec.player.service.AuraPlaybackService
import com.solvitec.player.ui.AuraViewModel
import com.solvitec.player.ui.screens.SearchScreen
import com.solvitec.player.ui.theme.SolviTecTheme
import com.solvitec.player.service.PacedAudioTrack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The search tab: MainActivity, its view model, the engine and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PacedAudioTrack::class])
class SearchScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Set in openSearchTab and set again after every relaunch, because a new activity has its own
     * ViewModelStore.
     */
    private lateinit var vm: AuraViewModel
    private val app get() = ApplicationProvider.getApplicationContext<AuraApplication>()
    /**
     * A getter, so each settle condition reads the latest browse state rather than a snapshot.
     */
    private val state get() = vm.browseState.value
    /**
     * The search box is the only node that accepts text; the lookup fails if there are none or
     * several.
     */
    private val field get() = rule.onNode(hasSetTextAction())
    /**
     * This playlist link yields 8 tracks titled "Night Drive" in the tests that use it.
     */
    private val nightDrive = "https://www.youtube.com/playlist?list=PLtrx-night-drive-0001"
    private var service: ServiceController<AuraPlaybackService>? = null

    /**
     * The network is given before the activity launches, so the first search sees the app online.
     */
    @Before fun launch() {
        StandIns.start()
        StandIns.giveNetwork()
        openSearchTab()
    }

    @After fun close() {
        scenario.close()
        service?.destroy()
        StandIns.endProcess()
    }

    private fun openSearchTab() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = ViewModelProvider(it)[AuraViewModel::class.java] }
        rule.onNodeWithText("search").performClick()
    }

    /**
     * Typing then pressing the IME action submits the search; settle waits up to its 20 s default
     * for it to finish.
     */
    private fun search(query: String) {
        field.performTextInput(query)
        field.performImeAction()
        assertTrue(StandIns.settle { !state.isSearching })
    }

    private fun ids(tracks: List<Track>) = tracks.map { it.id }


    /** Waits for the stream, so the service is bound within the test; auto radio may extend the queue. */
    private fun assertPlaying(track: Track, queue: List<Track>) {
        assertTrue(StandIns.settle { vm.playerState.value.resolvedStream != null })
        assertEquals(track.id, vm.playerState.value.currentTrack?.id)
        assertEquals(ids(queue), ids(vm.playerState.value.queue).take(queue.size))
    }

    /**
     * Typing alone fetches suggestions without submitting. Tapping one makes it the query and
     * yields one result.
     */
    @Test fun typingShowsSuggestionsAndTappingOneSearchesIt() {
        field.performTextInput("copp")
        assertTrue(StandIns.settle { state.searchSuggestions.isNotEmpty() })
        rule.onNodeWithText("copperline dust halo").performClick()
        assertTrue(StandIns.settle { !state.isSearching })
        assertEquals("copperline dust halo", state.searchQuery)
        assertEquals(listOf("Qs0eJb5yTi9"), ids(state.searchResults))
        rule.onNodeWithText(state.searchResults[0].displayTitle).assertExists()
    }

    @Test fun submitShowsLoadingRowsThenResults() {
        // The stand-in answers within the click's own idling, so the states are recorded as they come.
        val seen = mutableListOf<Pair<Boolean, Int>>()
        // Dispatchers.Unconfined runs the collector inside each emission, so no intermediate state
        // is missed. distinct() then folds repeats: idle with 0 results, searching with 0, done
        // with 2.
        val watch = vm.browseState.onEach { seen += it.isSearching to it.searchResults.size }.launchIn(CoroutineScope(Dispatchers.Unconfined))
        field.performTextInput("copperline")
        // Has the "search" description but not the "search" text, which leaves out the bottom tab
        // labelled "search" and picks the box's submit button.
        rule.onNode(hasContentDescription("search") and !hasText("search")).performClick()
        assertTrue(StandIns.settle { !state.isSearching })
        watch.cancel()
        assertEquals(listOf(false to 0, true to 0, false to 2), seen.distinct())
        assertEquals(listOf("Gf6tUz2mWo8", "Qs0eJb5yTi9"), ids(state.searchResults))
        rule.onNodeWithText("2 songs").assertExists()
        rule.onNodeWithText(state.searchResults[0].displayTitle).assertExists()
    }

    @Test fun eachFilterChipRerunsTheSearchWithThatFilter() {
        search("copperline")
        // Every filter chip is tried in turn. Its label is shown lowercased, and the engine's
        // cache key is the filter's enum name, a colon and the query: for a filter named X it is
        // "X:copperline".
        for (filter in SearchFilter.entries) {
            rule.onNodeWithText(filter.label.lowercase()).performClick()
            assertTrue(StandIns.settle { !state.isSearching })
            assertEquals(filter, state.searchFilter)
            assertTrue(app.ytDlpEngine.searchCache.containsKey("${filter.name}:copperline"))
        }
    }

    @Test fun queryFoundOnlyThroughASuggestionShowsTheCorrectedQuery() {
        // The misspelling only matches through a suggestion, so the view model records
        // "copperline" as the corrected query and the screen names it.
        search("coperline")
        assertEquals("copperline", state.searchCorrectedQuery)
        rule.onNodeWithText("showing results for \"copperline\"").assertExists()
    }

    @Test fun queryWithoutMatchShowsTheEmptyState() {
        search("qwxz vbnm")
        rule.onNodeWithText("nothing found").assertExists()
    }

    /** The stand-in, like yt-dlp, cannot parse this link: the worker and then the command line fail. */
    @Test fun failedSearchShowsTheErrorRowAndTryAgainRunsItAgain() {
        search("https://[bad-link")
        rule.onNodeWithText("search couldn't complete").assertExists()
        rule.onNodeWithText("Search failed. Check your connection and try again.").assertExists()
        rule.onNodeWithText("try again").performClick()
        // Checked right after the click, before any idling: the retry clears the old error and
        // sets searching at once.
        assertTrue(state.isSearching && state.searchError == null)
        assertTrue(StandIns.settle { !state.isSearching })
        rule.onNodeWithText("search couldn't complete").assertExists()
    }

    @Test fun blankQueryDoesNothing() {
        field.performTextInput("   ")
        field.performImeAction()
        // With no condition, settle runs the full 300 ms so that any late search would have
        // started. A blank query must not mark a search, start one or add a recent entry, and the
        // paste button stays visible.
        StandIns.settle(300)
        assertFalse(state.hasSearched || state.isSearching)
        assertTrue(state.recentSearches.isEmpty())
        rule.onNodeWithContentDescription("paste from clipboard").assertExists()
    }

    @Test fun playAllPlaysTheResultsFromTheFirst() {
        service = StandIns.playbackService()
        search("night")
        rule.onNodeWithText("play all").performClick()
        // The queue is all results in order, starting from the first.
        assertPlaying(state.searchResults.first(), state.searchResults)
    }

    @Test fun aResultPlaysWithinTheResultsList() {
        service = StandIns.playbackService()
        search("copperline")
        // Tapping the second row plays it with the whole result list as its queue, not just that
        // track.
        rule.onNodeWithText(state.searchResults[1].displayTitle).performClick()
        assertPlaying(state.searchResults[1], state.searchResults)
    }

    /** AuraRootApp's callback only stores the track for the sheet; here the screen's call is caught. */
    @Test fun moreButtonOpensTheMenuOfItsTrack() {
        search("copperline")
        var menu: Track? = null
        scenario.onActivity {
            // Replaces the activity's content with a bare SearchScreen given the finished state as
            // a fixed value and no-op callbacks. Only the track-menu callback is recorded, and the
            // second "more options" node must pass the second result.
            it.setContent {
                SolviTecTheme {
                    SearchScreen(state, vm.playerState.value, vm.moods, emptySet(), {}, {}, {}, {}, {}, { _, _ -> },
                        onOpenTrackMenu = { t -> menu = t }, contentPadding = PaddingValues())
                }
            }
        }
        rule.onAllNodesWithContentDescription("more options")[1].performClick()
        assertEquals(state.searchResults[1], menu)
    }

    @Test fun recentSearchesKeepTheTenNewestFirstUniqueIgnoringCase() {
        // Eleven submissions, then "Query 5" again. The list is capped at 10 and ordered newest
        // first, and a case-insensitive duplicate is replaced by the newest spelling. That gives
        // "Query 5", then query 11 down to query 2 without query 5: 9 older entries, with query 1
        // dropped.
        for (i in 1..11) vm.submitSearch("query $i")
        vm.submitSearch("Query 5")
        val older = (11 downTo 2).map { "query $it" } - "query 5"
        assertEquals(listOf("Query 5") + older, state.recentSearches)
        // Waits for the last submitted search, so it doesn't run on into @After.
        StandIns.settle { !state.isSearching }
    }

    @Test fun tappingARecentSearchRerunsItAndItsButtonRemovesIt() {
        search("copperline")
        rule.onNodeWithContentDescription("clear search").performClick()
        // After clearing, the recent entry "copperline" is shown, and tapping it reruns the search
        // with 2 results.
        rule.onNodeWithText("copperline").performClick()
        assertTrue(StandIns.settle { !state.isSearching })
        assertEquals("copperline", state.searchQuery)
        assertEquals(2, state.searchResults.size)
        rule.onNodeWithContentDescription("clear search").performClick()
        rule.onNodeWithContentDescription("Remove recent search").performClick()
        assertTrue(state.recentSearches.isEmpty())
        rule.onNodeWithText("recent searches").assertDoesNotExist()
    }

    @Test fun clearKeepsRecentSearchesAndTheySurviveARestart() {
        search("Copperline")
        rule.onNodeWithContentDescription("clear search").performClick()
        assertTrue(state.searchQuery.isEmpty() && state.searchResults.isEmpty())
        // The entry is stored as typed, "Copperline", but shown lowercased, and it is read back
        // after a relaunch.
        rule.onNodeWithText("copperline").assertExists()
        scenario.close()
        openSearchTab()
        assertEquals(listOf("Copperline"), state.recentSearches)
        rule.onNodeWithText("copperline").assertExists()
        // clearing while a search runs cancels it, which leaves no failure on the cleared screen
        vm.submitSearch("tidewater")
        // Reads the private searchJob by reflection right after submitting, before clearSearch
        // cancels it. The cancelled job must complete with no error left and searching off.
        val running = AuraViewModel::class.java.getDeclaredField("searchJob").apply { isAccessible = true }.get(vm) as Job
        vm.clearSearch()
        assertTrue(StandIns.settle { running.isCompleted })
        assertEquals(null to false, state.searchError to state.isSearching)
    }

    @Test fun moodTileSearchesTheMoodsQuery() {
        val chill = vm.moods.first { it.id == "chill" }
        // The tile sits further down the scrollable list, so it is scrolled into view before the
        // click.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("chill & lo-fi"))
        rule.onNodeWithText("chill & lo-fi").performClick()
        assertTrue(StandIns.settle { !state.isSearching })
        assertEquals(chill.query, state.searchQuery)
        assertTrue("Mx3oP6gDv2S" in ids(state.searchResults))
    }

    @Test fun pasteSearchesTheClipboardText() {
        // The clipboard text is trimmed to "Copperline" before it fills the box and is searched.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "  Copperline\n"))
        rule.onNodeWithContentDescription("paste from clipboard").performClick()
        field.assert(hasText("Copperline"))
        assertTrue(StandIns.settle { !state.isSearching })
        assertEquals(2, state.searchResults.size)
        // The suggestion fetch the pasted text started must not refill the list over the results.
        StandIns.settle(400)
        assertTrue(state.searchSuggestions.isEmpty())
    }

    @Test fun aVideoOrPlaylistLinkComesBackAsItsTracks() {
        // The playlist link yields its 8 tracks in order.
        search(nightDrive)
        val list = listOf("tW4rbQ7nXe1", "Ot6jNs3gVy8", "Gf6tUz2mWo8", "Ko4aXr1pMz3", "Ny7dKx4pRb3", "Fm8cYh2nUo7", "Mx3oP6gDv2S", "Vb2hWn7kEu5")
        assertEquals(list, ids(state.searchResults))
        // performTextInput appends, so the box is cleared before the next link is typed. A short
        // video link yields just that video.
        rule.onNodeWithContentDescription("clear search").performClick()
        search("https://youtu.be/Gf6tUz2mWo8")
        assertEquals(listOf("Gf6tUz2mWo8"), ids(state.searchResults))
    }

    @Test fun offlineNoticeShowsAndItsRetrySearchesAgain() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Empty capabilities report no internet, so the search shows the offline notice instead of
        // running. The network is given back before retry.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        search("copperline")
        rule.onNodeWithText("you're offline").assertExists()
        rule.onNodeWithText("You're offline. Connect to the internet to search.").assertExists()
        StandIns.giveNetwork()
        rule.onNodeWithText("retry").performClick()
        assertTrue(StandIns.settle { !state.isSearching })
        assertEquals(2, state.searchResults.size)
        rule.onNodeWithText("you're offline").assertDoesNotExist()
    }

    /** No screen calls extractDirectUrl; the view model's own job. */
    @Test fun extractDirectUrlFillsTheLinkTracksPlaysTheFirstAndReportsAnEmptyLink() {
        service = StandIns.playbackService()
        app.playerController.setSponsorBlockEnabled(false) // its skips would bring their own banners
        // autoPlayFirst starts the first of the 8 extracted tracks, with all of them as the queue.
        vm.extractDirectUrl(nightDrive, autoPlayFirst = true)
        assertTrue(StandIns.settle { !state.isExtractingUrl })
        assertEquals("Night Drive", state.extractedUrlTitle)
        assertEquals(8, state.extractedUrlTracks.size)
        assertPlaying(state.extractedUrlTracks.first(), state.extractedUrlTracks)
        // A playlist with no playable tracks ends extraction, and the player then shows the "No
        // playable songs found" banner.
        vm.extractDirectUrl("https://www.youtube.com/playlist?list=PLtrx-missing")
        // The engine's first update may restart its worker meanwhile.
        assertTrue(StandIns.settle(60_000) { !state.isExtractingUrl })
        assertTrue(StandIns.settle(2_000) { vm.playerState.value.bannerNotification == "No playable songs found" })
    }
}
