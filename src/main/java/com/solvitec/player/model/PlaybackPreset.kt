/*
 * Fixed presets, each pairing a display label with a speed value and a pitch value.
 */
package com.solvitec.player.model

enum class PlaybackPreset(val label: String, val speed: Float, val pitch: Float) {
    /**
     * NORMAL sets both speed and pitch to 1f, while SLOWED_REVERB sets both below 1f.
     */
    NORMAL("Original", 1f, 1f),
    SLOWED_REVERB("Slowed", 0.86f, 0.88f),
    NIGHTCORE("Nightcore", 1.22f, 1.22f),
    ENERGETIC("Upbeat 1.1x", 1.10f, 1.05f),
    CHILL_DRIFT("Late Night", 0.92f, 0.94f)
}
