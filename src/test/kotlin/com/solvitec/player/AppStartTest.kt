/*
 * Robolectric tests of the app just after launch, using the real application and MainActivity.
 * Each test starts StandIns and network before MainActivity is launched, and each one closes the
 * scenario and ends the process afterwards. The tests cover the first screen, switching tabs,
 * banner snackbars drawn over the tabs and the settings overlay, and the crash log kept by the
 * application.
 */
package com.solvitec.player

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app as it starts: the real AuraApplication, MainActivity and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * An empty rule: ActivityScenario owns the activity, and the rule only finds the composition
     * MainActivity sets.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A getter, so every use fetches the application context again and casts it to
     * AuraApplication.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AuraApplication>()

    @Before fun launch() {
        StandIns.start()
        StandIns.giveNetwork()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun close() {
        scenario.close()
        StandIns.endProcess()
    }

    /** The README's start command runs this: it lets the app settle, prints the screen, saves a PNG. */
    @Test fun start() {
        // Waits up to 8 s for the engine to initialize. The result is not asserted, so the test
        // goes on even if the engine never does.
        StandIns.settle(8_000) { app.ytDlpEngine.status.value.initialized }
        rule.waitForIdle()
        // The unmerged tree is dumped in full. Only the Text and ContentDescription lines are kept
        // and trimmed, which gives a readable list of everything on screen.
        val texts = rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE)
            .lines().filter { "Text = " in it || "ContentDescription = " in it }.map { it.trim() }
        println("SCREEN TEXTS:\n" + texts.joinToString("\n"))
        StandIns.screenshot("start")
        // The static AuraApplication.instance must be the same object as the application context.
        assertTrue(AuraApplication.instance === app)
        for (tab in listOf("home", "search", "library", "downloads", "profile")) {
            rule.onNodeWithContentDescription(tab).assertExists()
        }
    }

    @Test fun tabBarSwitchesTheSelectedTab() {
        // The tabs expose a selected state, so after a click exactly the clicked tab must report
        // it.
        rule.onNodeWithText("home").assertIsSelected()
        rule.onNodeWithText("library").performClick()
        rule.onNodeWithText("library").assertIsSelected()
        rule.onNodeWithText("home").assertIsNotSelected()
    }

    @Test fun controllerBannerShowsAsSnackbarOverTheTabsAndSettings() {
        // The snackbar's own 4 s timeout runs on the test clock: hold it while looking.
        rule.mainClock.autoAdvance = false
        // Posts a banner and lets it settle. Advancing the clock 500 ms by hand brings the
        // snackbar on screen, since the clock is stopped. The deepest last-drawn node at the
        // centre of the banner's text must carry exactly that text, which proves nothing is drawn
        // over it.
        fun showsOnTop(banner: String) {
            app.playerController.showBanner(banner)
            StandIns.settle(300)
            rule.mainClock.advanceTimeBy(500)
            val text = rule.onNodeWithText(banner).fetchSemanticsNode()
            val top = topmostAt(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), text.boundsInRoot.center)
            assertEquals(listOf(banner), top?.config?.getOrNull(SemanticsProperties.Text)?.map { it.text })
        }
        showsOnTop("Sleep timer expired")
        // Opens settings through the header icon and advances 1 s. Once its title exists, the
        // second banner must sit on top of the settings overlay as well.
        rule.onNodeWithContentDescription("settings and sound").performClick()
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("settings & sound").assertExists()
        showsOnTop("Cache cleared")
    }

    /** The deepest node at [p] that is drawn last (children come in drawing order). */
    private fun topmostAt(node: SemanticsNode, p: Offset): SemanticsNode? =
        node.children.asReversed().firstNotNullOfOrNull { topmostAt(it, p) } ?: node.takeIf { p in it.boundsInRoot }

    /**
     * The crash log must start empty. The installed default handler is called directly, wrapped in
     * runCatching so the test continues whatever the handler throws. The log must then hold the
     * thread line and the exception's class and message.
     */
    @Test fun crashRecorderKeepsTheLastUncaughtException() {
        assertEquals("", app.readLastCrashLog())
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        runCatching { handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom in test")) }
        val log = app.readLastCrashLog()
        assertTrue(log, "Thread: " in log && "IllegalStateException: boom in test" in log)
    }
}
