/*
 * Pairs a track with its playable URL, request headers and optional extras. Every field except
 * track and streamUrl has a default.
 */
package com.solvitec.player.model

/**
 * resolvedAtMs defaults to the clock at construction, and copy() keeps that original time unless
 * it is overridden.
 */
data class ResolvedStream(
    val track: Track,
    val streamUrl: String,
    val httpHeaders: Map<String, String> = emptyMap(),
    val codec: String = "opus",
    val container: String = "",
    val bitrateKbps: Int = 160,
    val sponsorSegments: List<SponsorSegment> = emptyList(),
    val chapters: List<ChapterMark> = emptyList(),
    val subtitleUrls: Map<String, String> = emptyMap(),
    val description: String = "",
    val resolvedAtMs: Long = System.currentTimeMillis(),
)
