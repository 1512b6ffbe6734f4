/*
 * Possible states of an ActiveDownload, which starts as QUEUED.
 */
package com.solvitec.player.model

enum class DownloadStatus { QUEUED, EXTRACTING, DOWNLOADING, COMPLETED, FAILED, CANCELED }
