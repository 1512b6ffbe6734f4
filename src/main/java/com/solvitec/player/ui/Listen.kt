/*
 * Pairs a track with a Long value, at, recording one listen.
 */
package com.solvitec.player.ui

import com.solvitec.player.model.Track

data class Listen(val at: Long, val track: Track)
