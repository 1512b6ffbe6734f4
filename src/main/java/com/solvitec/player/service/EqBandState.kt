package com.solvitec.player.service

/** Read-only graphic-equalizer band readout. */
data class EqBandState(
    val index: Int,
    val centerFreqHz: Int,
    val levelMb: Int,
    val minMb: Int,
    val maxMb: Int,
)
