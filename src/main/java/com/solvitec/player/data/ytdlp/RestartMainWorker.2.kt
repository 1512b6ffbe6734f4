/*
 * Adds a suspending YtDlpEngine helper that forwards to mainWorker.restart().
 */
package com.solvitec.player.data.ytdlp

// Restarts the main worker process; the restart result is ignored.
internal suspend fun YtDlpEngine.restartMainWorker() {
  mainWorker.restart()
}
