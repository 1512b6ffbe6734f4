/*
 * Immutable state of one download, starting QUEUED at zero progress, etaSeconds -1 and no
 * outputPath.
 */
package com.solvitec.player.model

data class ActiveDownload(
  val processId: String,
  val track: Track,
  val format: DownloadAudioFormat,
  val progress: Float = 0f,
  val etaSeconds: Long = -1L,
  val statusLine: String = "Preparing...",
  val status: DownloadStatus = DownloadStatus.QUEUED,
  val outputPath: String? = null,
)
