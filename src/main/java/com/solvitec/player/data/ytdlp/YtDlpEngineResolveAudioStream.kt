/*
 * Turns a track into a playable stream by trying three sources in order: a non-empty local file, a
 * cached result under 45 minutes old, then a fresh yt-dlp resolution. The worker is tried first,
 * and if it throws, yt-dlp is run directly for a JSON dump. Fresh results are written to
 * streamCache, and local-file results never are.
 */
package com.solvitec.player.data.ytdlp

import com.solvitec.player.model.AudioQualityPreset
import com.solvitec.player.model.ResolvedStream
import com.solvitec.player.model.Track
import com.yausername.youtubedl_android.YoutubeDL
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.jsonObject

internal suspend fun resolveAudioStreamWork(
    track: Track,
    qualityPreset: AudioQualityPreset,
    forceFresh: Boolean,
    engine: YtDlpEngine,
): ResolvedStream = with(engine) {
    val localPath = track.localFilePath
    if (localPath != null) {
        val file = File(localPath)
        // A missing or zero-length file falls through to network resolution. A file whose name has
        // no extension reports container "local" and codec "audio".
        if (file.exists() && file.length() > 0L) {
            return ResolvedStream(
                track = track,
                streamUrl = file.toURI().toString(),
                container = file.extension.ifBlank { "local" },
                codec = file.extension.ifBlank { "audio" },
                bitrateKbps = 320,
            )
        }
    }

    // Keyed per preset, so one track can hold separate entries; for example, id abc with a preset
    // named HIGH gives "abc:HIGH".
    val cacheKey = "${track.id}:${qualityPreset.name}"
    // forceFresh only skips the read; the new result still overwrites the entry below.
    if (!forceFresh) {
        val cached = streamCache[cacheKey]
        if (cached != null &&
            System.currentTimeMillis() - cached.resolvedAtMs < TimeUnit.MINUTES.toMillis(45)
        ) {
            return cached
        }
    }

    ensureInitialized()
    // Any exception from the worker but a cancellation of the caller triggers the direct call. A
    // failure there, or in JSON parsing, propagates to the caller.
    val streamInfo = runCatching {
        mainWorker.resolveStream(
            track.resolvedWebUrl,
            qualityPreset.formatSelector,
            qualityPreset.formatSort,
        )
    }.getOrElse {
        if (it is CancellationException) throw it
        // The worker failed: run yt-dlp directly instead.
        val request = baseRequest(track.resolvedWebUrl).apply {
            addOption("--no-playlist")
            addOption("--no-js-runtimes")
            addOption("-f", qualityPreset.formatSelector)
            addOption("-S", qualityPreset.formatSort)
            addOption(
                "--extractor-args",
                "youtube:player_client=visionos,android_vr;skip=dash,translated_subs",
            )
            // -J makes yt-dlp print one JSON document, so both branches yield a JsonObject for
            // parseResolvedStream.
            addOption("-J")
        }
        val result = YoutubeDL.getInstance().execute(request)
        json.parseToJsonElement(result.out).jsonObject
    }
    // A null parse throws IllegalStateException, so unplayable results are never cached.
    val parsed = parseResolvedStream(track, streamInfo) ?: error("Audio stream unavailable")
    streamCache[cacheKey] = parsed
    return parsed
}
