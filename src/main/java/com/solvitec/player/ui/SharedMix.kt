/*
 * Holds a titled list of tracks as plain immutable data.
 */
package com.solvitec.player.ui

import com.solvitec.player.model.Track

data class SharedMix(val title: String, val tracks: List<Track>)
