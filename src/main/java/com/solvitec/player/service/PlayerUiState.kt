/*
 * Holds one immutable snapshot of what the player screen shows: the current track and queue
 * position, playback flags, audio and equalizer settings, theme colours, lyrics and sleep-timer
 * state. The defaults describe a stopped player with nothing selected, and the derived
 * userQueueRange locates the user-queued block of tracks within the queue.
 */
package com.solvitec.player.service

import androidx.compose.ui.graphics.Color
import com.solvitec.player.model.AudioQualityPreset
import com.solvitec.player.model.LyricsPayload
import com.solvitec.player.model.PlaybackPreset
import com.solvitec.player.model.ResolvedStream
import com.solvitec.player.model.Track

data class PlayerUiState(
    val currentTrack: Track? = null,
    val resolvedStream: ResolvedStream? = null,
    val queue: List<Track> = emptyList(),
    val currentIndex: Int = -1,
    val userQueuedCount: Int = 0,
    val isPlaying: Boolean = false,
    val isResolvingStream: Boolean = false,
    val isBuffering: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val shuffleEnabled: Boolean = false,
    val repeatMode: Int = 0,
    val qualityPreset: AudioQualityPreset = AudioQualityPreset.HIFI_MAX,
    val sponsorBlockEnabled: Boolean = true,
    val autoRadioEnabled: Boolean = true,
    val isRadioLoading: Boolean = false,
    val playbackPreset: PlaybackPreset = PlaybackPreset.NORMAL,
    val dominantColor: Color = Color(0xFF282832),
    val secondaryColor: Color = Color(0xFF0D0D11),
    val lyrics: LyricsPayload = LyricsPayload(),
    val isLyricsLoading: Boolean = false,
    val eqEnabled: Boolean = false,
    val eqBands: List<EqBandState> = emptyList(),
    val eqPresets: List<String> = emptyList(),
    val selectedEqPreset: String = "Custom",
    val bassBoostStrength: Int = 0,
    val sleepTimerRemainingSec: Long = 0L,
    val sleepStopAtTrackEnd: Boolean = false,
    val bannerNotification: String? = null,
) {
    /** Id of the current track, or null when nothing is selected. */
    val currentTrackId: String? get() = currentTrack?.id

    /** Queue indices of the tracks the user queued right after the current one. */
    val userQueueRange: IntRange
        get() =
            if (currentIndex < 0 || userQueuedCount <= 0) {
                // A currentIndex of -1, the default, means nothing is selected, so no range can
                // follow it.
                IntRange.EMPTY
            } else {
                val start = currentIndex + 1
                // Clamping keeps the range inside the queue, e.g. currentIndex 3, userQueuedCount
                // 4 and 6 tracks gives start 4 and end min(7, 5) = 5.
                val end = (currentIndex + userQueuedCount).coerceAtMost(queue.lastIndex)
                // Start passes end when the current track is last, e.g. index 5 of 6 gives 6 > 5.
                if (start > end) IntRange.EMPTY else start..end
            }
}
