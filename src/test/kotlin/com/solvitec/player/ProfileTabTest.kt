/*
 * Drives MainActivity's profile tab under Robolectric: one test edits the display name and
 * relaunches the activity to see it kept, the other writes plays straight into the player
 * controller's listening log and checks the week and month views, search, recap sharing, playing
 * from a row and the history reset. @Before starts the web server, gives the app a network and
 * binds the playback service before any activity launches. @After closes the scenario, destroys
 * the service and calls StandIns.endProcess, so every test must have called openProfile.
 */
package com.solvitec.player

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solvitec.player.service.AuraPlaybackService
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

/** The profile tab through MainActivity: name, period stats from the listening log, search, rows, recap, reset. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTabTest {
    /**
     * The rule owns no activity; it finds nodes in whatever activity the scenario has launched.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val app get() = ApplicationProvider.getApplicationContext<AuraApplication>()
    private lateinit var service: ServiceController<AuraPlaybackService>

    /**
     * The service is bound before openProfile launches the activity, so the controller finds it
     * bound on its first start.
     */
    @Before fun standIns() {
        StandIns.start()
        StandIns.giveNetwork()
        service = StandIns.playbackService()
    }

    /**
     * The activity closes first and endProcess runs last, since endProcess stops the player that
     * the ended app still holds.
     */
    @After fun close() {
        scenario.close()
        service.destroy()
        StandIns.endProcess()
    }

    /**
     * Reassigns scenario, so a test that relaunches must close the previous scenario first, as the
     * name test does.
     */
    private fun openProfile() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("profile").performClick()
    }

    /**
     * Polls for up to 5 s; the failing assertion's message is the awaited text, and substring is
     * passed on to the node lookup.
     */
    private fun waitText(text: String, substring: Boolean = false) =
        assertTrue(text, StandIns.settle(5_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() })

    /**
     * Uses the one scrollable node; the scroll fails when no node has the text, so it also asserts
     * that the node exists.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /**
     * The default name is "Listener", and a blank entry leaves Save disabled. The 30-character
     * entry is expected back as its first 28 characters, both before and after a relaunch, so the
     * name is read back from storage.
     */
    @Test fun nameIsEditedWithinLimitsAndSurvivesARestart() {
        openProfile()
        rule.onNodeWithText("Listener").assertExists()
        rule.onNodeWithContentDescription("edit name").performClick()
        rule.onNodeWithText("Name").performTextReplacement("   ")
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNodeWithText("Name").performTextReplacement("Marguerite of the Night Trains")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Marguerite of the Night Trai").assertExists()
        scenario.close()
        openProfile()
        rule.onNodeWithText("Marguerite of the Night Trai").assertExists()
    }

    @Test fun periodsStatsSearchRowsRecapAndReset() {
        // Cedar Smoke, played below, may end before the reset: no radio follows it to add plays.
        app.playerController.setAutoRadioEnabled(false)
        val listening = app.playerController.listening
        val zone = ZoneId.systemDefault()
        // Converts a local date to epoch millis at noon in the system zone, so the entry falls
        // inside that local day.
        fun noon(day: LocalDate) = day.atTime(12, 0).atZone(zone).toInstant().toEpochMilli()
        val now = System.currentTimeMillis()
        // Three plays in the last few seconds fill the current week: Tidewater twice and cedar
        // once.
        listening.record(now - 3_000, tidewater)
        listening.record(now - 2_000, tidewater)
        listening.record(now - 1_000, cedar)
        // with(MONDAY) gives this ISO week's Monday, and minusWeeks(1) gives last week's. For
        // example, on a Wednesday the 10th it gives Monday the 1st, one "earlier" step back in the
        // Week view.
        listening.record(noon(LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(1)), riverstone)
        // The first of last month is at least 28 days back, so it never lands in the current or
        // the previous week; riverstone can still fall in last month when today is early in the
        // month.
        listening.record(noon(LocalDate.now().withDayOfMonth(1).minusMonths(1)), nightBus)
        openProfile()
        waitText("3 plays on 1 days")
        rule.onNodeWithText("1. Tidewater • 2×").assertExists()
        rule.onNodeWithText("Nova Harbor • 2×").assertExists()

        // The previous week holds only riverstone.
        rule.onNodeWithContentDescription("earlier").performClick()
        waitText("1 plays on 1 days")
        scrollTo("Riverstone")
        rule.onNodeWithContentDescription("later").performClick()
        waitText("3 plays on 1 days")
        // In the Month view one step back is last month, where nightBus's row is matched as a
        // substring of its row text.
        rule.onNodeWithText("Month").performClick()
        rule.onNodeWithContentDescription("earlier").performClick()
        waitText("Night Bus Loop • 1×", substring = true)
        rule.onNodeWithText("Tidewater").assertDoesNotExist()
        // Going back to Week is expected to show the current week again, not a week derived from
        // the month that was stepped back.
        rule.onNodeWithText("Week").performClick()
        waitText("3 plays on 1 days")

        // "juniper" is not in the title "Cedar Smoke", yet that row is found, so the search
        // matches more than the displayed title.
        rule.onNodeWithText("Search played tracks").performTextReplacement("juniper")
        scrollTo("Cedar Smoke")
        rule.onNodeWithText("Tidewater").assertDoesNotExist()
        rule.onNodeWithText("Search played tracks").performTextReplacement("zzz")
        scrollTo("No results")
        rule.onNodeWithText("Search played tracks").performTextReplacement("")

        scrollTo("Share recap")
        rule.onNodeWithText("Share recap").performClick()
        // Robolectric records the chooser as the next started activity. The shared text sits in
        // the wrapped intent's EXTRA_TEXT and must start with the recap header, followed by the
        // stats line and then the top track.
        var chooser: Intent? = null
        scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
        val recap = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(recap, recap.startsWith("My Trilox recap") && "3 plays on 1 days\n1. Tidewater • 2×" in recap)

        // A row plays its track, which the log then counts (the rows sit above the credit row, clear of the bottom bar).
        scrollTo("Creation of Nova")
        // With auto radio off, the queue holds only cedar, and the log grows from the 5 seeded
        // entries to 6 once it plays.
        rule.onNodeWithText("Cedar Smoke").performClick()
        assertEquals(cedar.id, app.playerController.state.value.queue.single().id)
        assertTrue(StandIns.settle(10_000) { listening.read(0, Long.MAX_VALUE).size == 6 })
        scrollTo("Reset history")
        // The first click opens a confirmation, and its "Reset" button clears both the screen's
        // counts and the stored log.
        rule.onNodeWithText("Reset history").performClick()
        rule.onNodeWithText("Reset").performClick()
        waitText("0 plays on 0 days")
        assertTrue(listening.read(0, Long.MAX_VALUE).isEmpty())

        // The dock shows the playing track until the settings button opens settings.
        assertTrue(StandIns.settle(5_000) { rule.onAllNodesWithContentDescription("like").fetchSemanticsNodes().isNotEmpty() })
        // Scrolls back to the first item, where the settings button is expected to be reachable.
        rule.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        rule.onNodeWithContentDescription("settings").performClick()
        rule.onNodeWithContentDescription("like").assertDoesNotExist()
    }
}
