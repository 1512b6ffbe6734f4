/*
 * Warms the stream cache for a track and quality preset by resolving its stream on the main
 * worker. It skips local files, already cached keys and a busy worker.
 */
package com.solvitec.player.data.ytdlp

import com.solvitec.player.model.AudioQualityPreset
import com.solvitec.player.model.Track

internal suspend fun prefetchAudioStreamWork(track: Track, qualityPreset: AudioQualityPreset, engine: YtDlpEngine): Unit = with(engine) {
    if (track.localFilePath != null) return
    val cacheKey = "${track.id}:${qualityPreset.name}"
    if (streamCache[cacheKey] != null) return
    if (mainWorker.isBusy()) return
    runCatching {
        ensureInitialized()
        val result = mainWorker.resolveStream(
            url = track.resolvedWebUrl,
            formatSelector = qualityPreset.formatSelector,
            formatSort = qualityPreset.formatSort,
        )
        // Unparseable results leave the cache untouched, and failures are swallowed.
        parseResolvedStream(track, result)?.let { streamCache[cacheKey] = it }
    }
}
