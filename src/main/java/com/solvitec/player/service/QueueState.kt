/*
 * Holds one snapshot of the queue and derives from it what the player shows and allows: the
 * current track, the index ranges of the Up Next items, and whether next or previous moves exist.
 * Items after currentIndex split into the user-queued block first, then the context tail. Both
 * ranges count from currentIndex + 1, so they sit side by side and never overlap. hasNext also
 * holds at the last index when repeatMode is nonzero, or when shuffle is on with two or more
 * items.
 */
package com.solvitec.player.service

import com.solvitec.player.model.Track

/**
 * Immutable snapshot of the playback queue. Callers read the snapshot but never mutate.
 */
data class QueueState(
    val items: List<Track> = emptyList(),
    val currentIndex: Int = -1,
    /** Number of user-queued tracks placed right after the current one, at the front of Up Next. */
    val userQueuedCount: Int = 0,
    /** Indices played before the current one. */
    val historyStack: List<Int> = emptyList(),
    /** Shuffle bag: indices already played this "round". */
    val shufflePlayedIndices: Set<Int> = emptySet(),
    val shuffleEnabled: Boolean = false,
    /** Repeat mode; 0 means repeat is off. */
    val repeatMode: Int = 0
) {
    /**
     * A currentIndex of -1, or any index past the end, yields null through getOrNull.
     */
    val currentTrack: Track? get() = items.getOrNull(currentIndex)

    /** Indices of upcoming user-added items in the Up Next zone. */
    val userQueueRange: IntRange
        get() = if (currentIndex >= 0 && userQueuedCount > 0) {
            val start = currentIndex + 1
            // The end is clamped to the list. With 5 items, currentIndex 3 and userQueuedCount 4,
            // the end is min(7, 4) = 4, giving 4..4.
            val endInclusive = (currentIndex + userQueuedCount).coerceAtMost(items.lastIndex)
            if (start <= endInclusive) start..endInclusive else IntRange.EMPTY
        } else IntRange.EMPTY

    /** Indices of the upcoming context-derived tail beyond the user queue. */
    val contextUpNextRange: IntRange
        get() {
            if (currentIndex < 0) return IntRange.EMPTY
            // The context tail starts after the user block. With 10 items, currentIndex 2 and
            // userQueuedCount 2, start is 5 and the range is 5..9. A start past lastIndex gives an
            // empty range.
            val start = currentIndex + 1 + userQueuedCount
            return if (start <= items.lastIndex) start..items.lastIndex else IntRange.EMPTY
        }

    /** True when there's a next item to play given the user queue and the repeat/shuffle rules. */
    val hasNext: Boolean
        get() = items.isNotEmpty() && (
            !userQueueRange.isEmpty() ||
            currentIndex + 1 < items.size ||
            repeatMode != 0 ||
            (shuffleEnabled && items.size > 1)
        )

    /** True when there's something in the history stack or an earlier item to go back to. */
    val hasPrevious: Boolean
        get() = items.isNotEmpty() && (historyStack.isNotEmpty() || currentIndex > 0)
}
