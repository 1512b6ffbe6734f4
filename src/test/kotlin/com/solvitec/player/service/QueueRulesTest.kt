package com.solvitec.player.service

import com.solvitec.player.model.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** QueueManager's rules and PlayerUiState.userQueueRange (plain JVM: no Android in them). */
class QueueRulesTest {
    private val t = ('a'..'f').map { Track("$it", "$it", "x") }
    private fun ids(s: QueueState) = s.items.joinToString("") { it.id }
    private fun ctx(at: Int, list: List<Track> = t.take(4)) = QueueManager.playFromContext(QueueState(), list[at], list)

    @Test fun playFromContextSelectsTheTrackPutsAnOutsiderFirstAndDropsDuplicates() {
        assertEquals(2, ctx(2).currentIndex)
        val outside = QueueManager.playFromContext(ctx(1), t[5], t.take(2))
        assertEquals("fab", ids(outside))
        assertEquals(0, outside.currentIndex)
        val dup = QueueManager.playFromContext(QueueState(), t[1], listOf(t[0], t[1], t[2], t[1]))
        assertEquals("abc" to 1, ids(dup) to dup.currentIndex)
    }

    @Test fun playNextAndAddToQueueFormTheUserBlockAfterTheCurrent() {
        var s = QueueManager.playNext(ctx(0), t[4]) // a e b c d
        s = QueueManager.addToQueue(s, t[5]) // after the block: a e f b c d
        s = QueueManager.playNext(s, Track("g", "g", "x")) // heads the block: a g e f b c d
        assertEquals("agefbcd", ids(s))
        assertEquals(3, s.userQueuedCount)
        assertEquals("e", ids(QueueManager.playNext(QueueState(), t[4])))
    }

    @Test fun removeAndMoveKeepTheCurrentTrackAndTheBlockCount() {
        var s = QueueManager.addToQueue(ctx(2), t[4]) // a b c e d, current c
        assertEquals(s, QueueManager.removeAt(s, 2))
        s = QueueManager.removeAt(s, 0) // before the current: b c e d
        assertEquals(1 to t[2], s.currentIndex to s.currentTrack)
        s = QueueManager.removeAt(s, 2) // the user track: b c d
        assertEquals("bcd" to 0, ids(s) to s.userQueuedCount)
        s = QueueManager.addToQueue(s, t[4]) // b c e d
        val out = QueueManager.moveUpcomingItem(s, 2, 3) // leaves the block
        assertEquals("bcde" to 0, ids(out) to out.userQueuedCount)
        val into = QueueManager.moveUpcomingItem(s, 3, 2) // enters it
        assertEquals("bcde" to 2, ids(into) to into.userQueuedCount)
        assertEquals(s, QueueManager.moveUpcomingItem(s, 0, 3)) // played items stay put
        // history and played indices follow their tracks: d (3) and e (2) after e moves to 3
        val kept = QueueManager.moveUpcomingItem(s.copy(historyStack = listOf(3), shufflePlayedIndices = setOf(2)), 2, 3)
        assertEquals(listOf(2) to setOf(3), kept.historyStack to kept.shufflePlayedIndices)
    }

    @Test fun jumpClearAndStepBackUseTheHistory() {
        var s = QueueManager.addToQueue(QueueManager.addToQueue(ctx(0), t[4]), t[5]) // a e f b c d
        s = QueueManager.jumpToIndex(s, 2) // into the block: consumes e and f
        assertEquals(2 to 0, s.currentIndex to s.userQueuedCount)
        assertEquals(listOf(0), s.historyStack)
        val cleared = QueueManager.clearUpcoming(s)
        assertEquals("aef", ids(cleared))
        assertEquals(0, QueueManager.stepPrevious(s)!!.currentIndex) // from history
        assertEquals(1, QueueManager.stepPrevious(s.copy(historyStack = emptyList()))!!.currentIndex)
        assertNull(QueueManager.stepPrevious(ctx(0)))
        // back before a queued block: it no longer follows the current track, so it counts no more
        val queued = QueueManager.addToQueue(QueueManager.jumpToIndex(ctx(0), 2), t[4]) // a b c e d
        assertEquals(0 to 0, QueueManager.stepPrevious(queued)!!.run { currentIndex to userQueuedCount })
        assertEquals(1 to 0, QueueManager.jumpToIndex(queued, 1).run { currentIndex to userQueuedCount })
    }

    @Test fun advanceTakesTheBlockFirstThenTheContextAndStopsAtTheEnd() {
        var s = QueueManager.addToQueue(ctx(1), t[4]) // a b e c d
        s = QueueManager.advanceNext(s)!!
        assertEquals(t[4] to 0, s.currentTrack to s.userQueuedCount)
        s = QueueManager.advanceNext(QueueManager.advanceNext(s)!!)!!
        assertEquals(4, s.currentIndex)
        assertEquals(listOf(1, 2, 3), s.historyStack)
        assertNull(QueueManager.advanceNext(s))
        assertNull(QueueManager.advanceNext(s.copy(repeatMode = 1)))
        assertEquals(0, QueueManager.advanceNext(s.copy(repeatMode = 2))!!.currentIndex)
        assertNull(QueueManager.advanceNext(QueueState()))
    }

    @Test fun shuffleDrawsUnplayedTracksAndRepeatAllStartsANewPass() {
        var s = QueueManager.toggleShuffle(ctx(0, t.take(3)))
        assertEquals(setOf(0), s.shufflePlayedIndices)
        s = QueueManager.advanceNext(s) { pool -> assertEquals(listOf(1, 2), pool); 2 }!!
        s = QueueManager.advanceNext(s) { pool -> assertEquals(listOf(1), pool); 1 }!!
        assertNull(QueueManager.advanceNext(s))
        val again = QueueManager.advanceNext(s.copy(repeatMode = 2)) { pool -> assertEquals(listOf(0, 2), pool); 0 }!!
        assertEquals(setOf(0), again.shufflePlayedIndices)
        assertEquals(false, QueueManager.toggleShuffle(s).shuffleEnabled)
    }

    @Test fun repeatCyclesOffAllOne() {
        val modes = generateSequence(QueueState()) { QueueManager.cycleRepeat(it) }.take(4).map { it.repeatMode }
        assertEquals(listOf(0, 2, 1, 0), modes.toList())
    }

    @Test fun radioAppendsOnlyNewTracksAtTheEnd() {
        val s = QueueManager.appendRadioTracks(ctx(1, t.take(2)), listOf(t[1], t[2], t[3]))
        assertEquals("abcd" to 1, ids(s) to s.currentIndex)
        assertEquals(s, QueueManager.appendRadioTracks(s, listOf(t[0])))
    }

    @Test fun userQueueRangeFollowsTheCurrentIndexAndIsClampedToTheQueue() {
        val q = t.take(6)
        assertEquals(IntRange.EMPTY, PlayerUiState(queue = q, userQueuedCount = 2).userQueueRange)
        assertEquals(2..3, PlayerUiState(queue = q, currentIndex = 1, userQueuedCount = 2).userQueueRange)
        assertEquals(4..5, PlayerUiState(queue = q, currentIndex = 3, userQueuedCount = 4).userQueueRange)
        assertEquals(IntRange.EMPTY, PlayerUiState(queue = q, currentIndex = 5, userQueuedCount = 1).userQueueRange)
        assertEquals(IntRange.EMPTY, PlayerUiState(queue = q, currentIndex = 2).userQueueRange)
    }
}
