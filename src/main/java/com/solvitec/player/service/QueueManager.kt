/*
 * Pure transformations of a QueueState: every function takes a state and returns an updated copy,
 * so callers must feed each result into the next call. Items is the ordered track list and
 * currentIndex points at the playing track. UserQueuedCount counts the block of user-queued tracks
 * sitting right after currentIndex. HistoryStack holds earlier indices for going back, capped at
 * 50, and shufflePlayedIndices marks indices already played in the current shuffle pass. Every
 * insert, removal or move shifts those stored indices so they keep pointing at the same tracks.
 */
package com.solvitec.player.service

import com.solvitec.player.model.Track

/**
 * Pure queue state machine. Zero dependency on Context, ExoPlayer, or Android.
 * All functions take state in and return new state — no mutation.
 *
 * Repeat modes: 0 = off, 1 = repeat one, 2 = repeat all.
 */
object QueueManager {

    // ── Queue initialization ────────────────────────────────────────────────

    /**
     * Build a new QueueState for playback from a context list.
     * [contextQueue] is the full context list (album tracks, playlist tracks, etc.).
     * [track] is the track to start with.
     *
     * Result: if [track] is not in [contextQueue] it is put first. Duplicates (by id)
     * are dropped and currentIndex points at [track].
     */
    fun playFromContext(
        current: QueueState,
        track: Track,
        contextQueue: List<Track>
    ): QueueState {
        // Use the context as-is if it contains the track, otherwise put the track first
        val queue = if (contextQueue.any { it.id == track.id }) {
            // The membership test is by id, so a different Track object with the same id counts as
            // present.
            contextQueue
        } else {
            // Example: track X with context [A, B] gives [X, A, B], and X ends up at index 0.
            listOf(track) + contextQueue
        }
        // Deduplicate, keeping the first occurrence of each id
        val deduped = queue.distinctBy { it.id }
        // Because distinctBy keeps first occurrences, the index lands on the surviving copy.
        // Example: [A, X, B, X] becomes [A, X, B], giving index 1.
        val selectedIndex = deduped.indexOfFirst { it.id == track.id }.coerceAtLeast(0)

        // A new context discards the user queue and history, and seeds the shuffle pass with the
        // selected index so shuffle won't immediately pick it again.
        return current.copy(
            items = deduped,
            currentIndex = selectedIndex,
            userQueuedCount = 0,
            historyStack = emptyList(),
            shufflePlayedIndices = setOf(selectedIndex)
        )
    }

    /**
     * Insert track immediately after current playing track (Play Next).
     */
    fun playNext(current: QueueState, track: Track): QueueState {
        // With no valid current position there is nothing to insert after, so the track becomes a
        // one-item queue with all counters reset.
        if (current.items.isEmpty() || current.currentIndex !in current.items.indices) {
            return playFromContext(current, track, listOf(track))
        }

        val newItems = current.items.toMutableList()
        val insertIdx = (current.currentIndex + 1).coerceAtMost(newItems.size)
        newItems.add(insertIdx, track)

        // Stored indices at or past the insertion point move up by one. Example: inserting at 3
        // turns history [1, 4] into [1, 5].
        val newHistory = current.historyStack.map { if (it >= insertIdx) it + 1 else it }
        val newPlayed = current.shufflePlayedIndices.map { if (it >= insertIdx) it + 1 else it }.toSet()

        // CurrentIndex stays put because insertion is always after it. The new track now heads the
        // user block, so the count grows by one.
        return current.copy(
            items = newItems,
            userQueuedCount = current.userQueuedCount + 1,
            historyStack = newHistory,
            shufflePlayedIndices = newPlayed
        )
    }

    /**
     * Append track after all user-queued items (Add to Queue).
     */
    fun addToQueue(current: QueueState, track: Track): QueueState {
        if (current.items.isEmpty() || current.currentIndex !in current.items.indices) {
            return playFromContext(current, track, listOf(track))
        }

        val newItems = current.items.toMutableList()
        // Example: current 2 with two queued tracks at 3 and 4 inserts at 5, and the count becomes
        // 3.
        val insertIdx = (current.currentIndex + 1 + current.userQueuedCount).coerceAtMost(newItems.size)
        newItems.add(insertIdx, track)

        val newHistory = current.historyStack.map { if (it >= insertIdx) it + 1 else it }
        val newPlayed = current.shufflePlayedIndices.map { if (it >= insertIdx) it + 1 else it }.toSet()

        return current.copy(
            items = newItems,
            userQueuedCount = current.userQueuedCount + 1,
            historyStack = newHistory,
            shufflePlayedIndices = newPlayed
        )
    }

    /**
     * Remove track at index. Never removes current track.
     * Adjusts currentIndex and all derived indices.
     */
    fun removeAt(current: QueueState, index: Int): QueueState {
        // Out-of-range indices and the playing track leave the state unchanged.
        if (index !in current.items.indices || index == current.currentIndex) return current

        val newItems = current.items.toMutableList().apply { removeAt(index) }
        // This is checked against the pre-removal indices, before anything shifts.
        val wasInUserQueue = index in current.userQueueRange
        // Removing a track before the current one slides the current one down by one.
        val newCurrent = if (index < current.currentIndex) current.currentIndex - 1 else current.currentIndex
        val newUserQueued = if (wasInUserQueue) (current.userQueuedCount - 1).coerceAtLeast(0) else current.userQueuedCount
        // The removed index vanishes from history and higher indices shift down. Example: removing
        // 2 turns [0, 2, 5] into [0, 4].
        val newHistory = current.historyStack.mapNotNull {
            when {
                it == index -> null
                it > index -> it - 1
                else -> it
            }
        }
        val newPlayed = current.shufflePlayedIndices.mapNotNull {
            when {
                it == index -> null
                it > index -> it - 1
                else -> it
            }
        }.toSet()

        return current.copy(
            items = newItems,
            currentIndex = newCurrent,
            userQueuedCount = newUserQueued,
            historyStack = newHistory,
            shufflePlayedIndices = newPlayed
        )
    }

    /**
     * Move item from fromIndex to toIndex in the upcoming queue.
     */
    fun moveUpcomingItem(current: QueueState, fromIndex: Int, toIndex: Int): QueueState {
        if (current.currentIndex < 0) return current
        val upcomingStart = current.currentIndex + 1
        // Both ends must lie after the current track, so played items and the current track can
        // never be moved.
        if (fromIndex !in upcomingStart..current.items.lastIndex || toIndex !in upcomingStart..current.items.lastIndex) return current
        if (fromIndex == toIndex) return current

        val newItems = current.items.toMutableList().apply {
            // RemoveAt runs first and add inserts into the shortened list, which leaves the item
            // at toIndex in the final list in both directions.
            add(toIndex, removeAt(fromIndex))
        }

        // Update userQueuedCount if move crossed the user-queue boundary
        val userQueueEnd = current.currentIndex + current.userQueuedCount
        val newUserQueued = when {
            // Example: current 0 with count 2 (indices 1 and 2, end 2). Moving 1 to 4 leaves the
            // block, making the count 1. Moving 4 to 2 enters it, making the count 3.
            fromIndex <= userQueueEnd && toIndex > userQueueEnd -> (current.userQueuedCount - 1).coerceAtLeast(0)
            fromIndex > userQueueEnd && toIndex <= userQueueEnd -> current.userQueuedCount + 1
            else -> current.userQueuedCount
        }
        // History and played indices follow their tracks: the moved one lands on toIndex and
        // those it passed shift by one toward fromIndex.
        fun moved(i: Int) = when {
            i == fromIndex -> toIndex
            fromIndex < toIndex && i in fromIndex..toIndex -> i - 1
            toIndex < fromIndex && i in toIndex..fromIndex -> i + 1
            else -> i
        }

        return current.copy(
            items = newItems,
            userQueuedCount = newUserQueued,
            historyStack = current.historyStack.map(::moved),
            shufflePlayedIndices = current.shufflePlayedIndices.map(::moved).toSet()
        )
    }

    /**
     * Clear all upcoming items after current index.
     */
    fun clearUpcoming(current: QueueState): QueueState {
        if (current.currentIndex !in current.items.indices) return current
        // The current track is kept as the last item, and history and played entries pointing past
        // it are dropped.
        return current.copy(
            items = current.items.subList(0, current.currentIndex + 1),
            userQueuedCount = 0,
            historyStack = current.historyStack.filter { it <= current.currentIndex },
            shufflePlayedIndices = current.shufflePlayedIndices.filter { it <= current.currentIndex }.toSet()
        )
    }

    /**
     * Jump to a specific index.
     */
    fun jumpToIndex(current: QueueState, targetIndex: Int): QueueState {
        if (targetIndex !in current.items.indices) return current

        // The old index is pushed only if it is valid and actually changes. TakeLast keeps the 50
        // most recent entries.
        val newHistory = if (current.currentIndex in current.items.indices && current.currentIndex != targetIndex) {
            (current.historyStack + current.currentIndex).takeLast(50)
        } else current.historyStack

        // Calculate userQueuedCount after jump
        val newUserQueued = when {
            // Jumping into user-queued range — consume from the START
            targetIndex in current.userQueueRange -> {
                // Example: current 3 with count 3 (indices 4 to 6). Jumping to 5 consumes 2,
                // leaving 1.
                val consumed = targetIndex - current.currentIndex
                (current.userQueuedCount - consumed).coerceAtLeast(0)
            }
            // Jumping past ALL user-queued items — all consumed
            targetIndex > current.currentIndex + current.userQueuedCount -> 0
            // Jumping backward leaves the block no longer right after the current track
            targetIndex < current.currentIndex -> 0
            else -> current.userQueuedCount
        }

        return current.copy(
            currentIndex = targetIndex,
            userQueuedCount = newUserQueued,
            historyStack = newHistory,
            shufflePlayedIndices = current.shufflePlayedIndices + targetIndex
        )
    }

    // ── Navigation ──────────────────────────────────────────────────────────

    /**
     * Advance to next track based on mode (user queue → shuffle → repeat).
     * Returns null if no next track (end of queue).
     */
    fun advanceNext(
        current: QueueState,
        randomPicker: (List<Int>) -> Int = { it.random() }
    ): QueueState? {
        // Null signals there is no valid position to advance from.
        if (current.items.isEmpty() || current.currentIndex !in current.items.indices) return null

        // 1. User queue has priority
        if (current.userQueuedCount > 0 && current.currentIndex + 1 < current.items.size) {
            // The user block starts right after the current track, so the next index is always its
            // first item.
            val nextIdx = current.currentIndex + 1
            // Consume first user-queued item from the START of the user queue
            val newUserQueued = (current.userQueuedCount - 1).coerceAtLeast(0)
            return current.copy(
                currentIndex = nextIdx,
                userQueuedCount = newUserQueued,
                historyStack = (current.historyStack + current.currentIndex).takeLast(50),
                shufflePlayedIndices = current.shufflePlayedIndices + nextIdx
            )
        }

        // 2. Shuffle (no-repeat within pass)
        if (current.shuffleEnabled && current.items.size > 1) {
            // Candidates are every index except the current one and those already played this
            // pass.
            val available = current.items.indices.filter {
                it != current.currentIndex && it !in current.shufflePlayedIndices
            }
            // Once the pass is exhausted, repeat all (2) reuses every index but the current one.
            // Any other mode yields an empty pool.
            val pool = available.ifEmpty {
                // All played this pass — with repeat all, start a new pass excluding the current track
                if (current.repeatMode == 2) {
                    current.items.indices.filter { it != current.currentIndex }
                } else emptyList()
            }
            if (pool.isNotEmpty()) {
                // RandomPicker receives the pool and must return one of its values. The default
                // picks uniformly, and a caller can pass its own picker to fix the choice.
                val nextIdx = randomPicker(pool)
                // Example: three items all played, current 1, pool [0, 2], pick 2 gives played {2}
                // for the new pass.
                val newPlayed = if (available.isEmpty()) {
                    setOf(nextIdx) // fresh pass
                } else {
                    current.shufflePlayedIndices + nextIdx
                }
                return current.copy(
                    currentIndex = nextIdx,
                    historyStack = (current.historyStack + current.currentIndex).takeLast(50),
                    shufflePlayedIndices = newPlayed
                )
            }
            // With shuffle on and more than one item, the sequential and repeat-all steps below
            // are never reached.
            return null
        }

        // 3. Sequential
        val nextIdx = current.currentIndex + 1
        // Sequential play moves to the following index while one exists.
        if (nextIdx < current.items.size) {
            return current.copy(
                currentIndex = nextIdx,
                historyStack = (current.historyStack + current.currentIndex).takeLast(50),
                shufflePlayedIndices = current.shufflePlayedIndices + nextIdx
            )
        }

        // 4. Repeat all
        if (current.repeatMode == 2) {
            // Wrapping to 0 also restarts the played set with just index 0.
            return current.copy(
                currentIndex = 0,
                historyStack = (current.historyStack + current.currentIndex).takeLast(50),
                shufflePlayedIndices = setOf(0)
            )
        }

        // Repeat one (1) is never checked here, so modes 0 and 1 both return null at the end.
        return null // end of queue
    }

    /**
     * Go to previous track. Falls back to index - 1 if history is empty.
     */
    fun stepPrevious(current: QueueState): QueueState? {
        // An empty queue has no previous track.
        if (current.items.isEmpty()) return null

        // Use history if available
        if (current.historyStack.isNotEmpty()) {
            // The last pushed index is popped. An out-of-range entry is neither used nor popped,
            // and control falls through. Either way the user block no longer follows the current
            // track, so its count ends.
            val prevIdx = current.historyStack.last()
            if (prevIdx in current.items.indices) {
                return current.copy(
                    currentIndex = prevIdx,
                    userQueuedCount = 0,
                    historyStack = current.historyStack.dropLast(1)
                )
            }
        }

        // Fallback: simple index - 1
        val prevIdx = current.currentIndex - 1
        // The fallback leaves history untouched and returns null when the current index is 0 or
        // below.
        return if (prevIdx >= 0) current.copy(currentIndex = prevIdx, userQueuedCount = 0) else null
    }

    // ── Radio / auto-append ──────────────────────────────────────────────────

    /**
     * Append auto-generated radio/smart-queue tracks, skipping duplicates.
     */
    fun appendRadioTracks(current: QueueState, radioTracks: List<Track>): QueueState {
        // Radio tracks are filtered against ids already queued.
        val existingIds = current.items.map { it.id }.toSet()
        val newTracks = radioTracks.filter { it.id !in existingIds }
        if (newTracks.isEmpty()) return current
        // Appending at the end shifts no existing index, so currentIndex, history and played
        // indices stay valid.
        return current.copy(items = current.items + newTracks)
    }

    /**
     * Update metadata of a track already in the queue.
     * Returns the same state if the track isn't found.
     */
    fun updateTrackMetadata(current: QueueState, enriched: Track): QueueState {
        // Only the first item with a matching id is replaced.
        val idx = current.items.indexOfFirst { it.id == enriched.id }
        if (idx < 0) return current
        val newItems = current.items.toMutableList().apply { set(idx, enriched) }
        return current.copy(items = newItems)
    }

    // ── Mode toggles ────────────────────────────────────────────────────────

    fun toggleShuffle(current: QueueState): QueueState {
        val newShuffle = !current.shuffleEnabled
        // Toggling in either direction starts a fresh shuffle pass containing only the current
        // track, or nothing if there is no current track.
        return current.copy(
            shuffleEnabled = newShuffle,
            shufflePlayedIndices = if (current.currentIndex >= 0) {
                setOf(current.currentIndex)
            } else emptySet()
        )
    }

    // Cycles off → repeat all → repeat one → off
    fun cycleRepeat(current: QueueState): QueueState {
        // Any value other than 0 or 2 maps to 0.
        val newRepeat = when (current.repeatMode) {
            0 -> 2
            2 -> 1
            else -> 0
        }
        return current.copy(repeatMode = newRepeat)
    }

}
