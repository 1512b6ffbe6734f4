/*
 * Serializable chapter span in milliseconds with a display title.
 */
package com.solvitec.player.model

import kotlinx.serialization.Serializable

@Serializable
data class ChapterMark(
  val startMs: Long,
  val endMs: Long,
  val title: String,
)
