/*
 * Restarts the engine's main worker by delegating to its restart call, so the worker imports the
 * updated yt-dlp or builds its YoutubeDL objects (and their signature caches) afresh.
 */
package com.solvitec.player.data.ytdlp

internal suspend fun refreshAfterUpdate(engine: YtDlpEngine) {
    engine.mainWorker.restart()
}

// Restarts the main worker process; the restart result is ignored.
internal suspend fun rebuildSignatureCache(engine: YtDlpEngine) {
    engine.mainWorker.restart()
}
