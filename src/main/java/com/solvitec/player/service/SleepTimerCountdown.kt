/*
 * Counts a sleep timer down one second at a time, publishing each remaining value to the
 * controller state, then pauses playback with a banner at zero.
 */
package com.solvitec.player.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/**
 * Counts the sleep timer down once per second and pauses playback when it reaches zero.
 */
internal suspend fun AuraPlayerController.runSleepTimer(scope: CoroutineScope, totalSec: Long) {
    var remaining = totalSec
    if (remaining > 0) {
        while (scope.isActive) {
            delay(1_000L)
            remaining -= 1
            _state.update { it.copy(sleepTimerRemainingSec = remaining) }
            if (remaining <= 0) break
        }
    }
    // Pausing happens only at exactly zero: a start of 0 pauses at once, while a negative
    // start or a scope that stops with time left skips it.
    if (remaining == 0L) {
        exoPlayer.pause()
        showBanner("Sleep timer expired")
    }
}
