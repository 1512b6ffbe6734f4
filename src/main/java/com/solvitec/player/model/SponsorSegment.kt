/*
 * A serializable time range in milliseconds, tagged with a category and title.
 */
package com.solvitec.player.model

import kotlinx.serialization.Serializable

@Serializable
data class SponsorSegment(
    val startMs: Long,
    val endMs: Long,
    val category: String,
    val title: String,
)
