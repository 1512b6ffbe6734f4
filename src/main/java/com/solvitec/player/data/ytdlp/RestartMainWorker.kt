/*
 * Restarts the engine's main worker by delegating to its restart call.
 */
package com.solvitec.player.data.ytdlp

internal suspend fun YtDlpEngine.restartMainWorker() {
    mainWorker.restart()
}
