/*
 * Download output formats, where ext is the file extension and label and subtitle are display
 * text.
 */
package com.solvitec.player.model

enum class DownloadAudioFormat(val ext: String, val label: String, val subtitle: String) {
  M4A("m4a", "High (M4A)", "Balanced quality & size with album art"),
  OPUS("opus", "Opus", "Compact modern audio"),
  MP3("mp3", "MP3 320k", "Broadest compatibility"),
  FLAC("flac", "Lossless", "Uncompressed audio"),
}
