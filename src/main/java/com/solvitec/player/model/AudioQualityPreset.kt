/*
 * Ties each quality choice to a yt-dlp format selector and format-sort string.
 */
package com.solvitec.player.model

enum class AudioQualityPreset(
  val label: String,
  val subtitle: String,
  val formatSelector: String,
  val formatSort: String,
) {
  /**
   * Slash-separated alternatives are tried left to right, ending with ba then b as the broadest
   * fallbacks.
   */
  HIFI_MAX("Very High", "Best studio fidelity", "ba[protocol^=http][protocol!*=dash][acodec^=opus]/ba[protocol^=http][protocol!*=dash][ext=m4a]/ba[ext=m4a]/ba/b", "abr,acodec:opus,proto"),
  BALANCED("High", "Balanced speed & battery", "ba[abr<=140][protocol^=http][protocol!*=dash]/ba[ext=m4a]/ba/b", "abr:128,ext:m4a,proto"),
  /**
   * A leading + reverses a sort field, so the lowest bitrate and size are preferred.
   */
  DATA_SAVER("Data Saver", "Lower mobile data usage", "ba[abr<=80][protocol^=http][protocol!*=dash]/ba/b", "+abr,+size,acodec:opus,proto"),
}
