/*
 * Updates yt-dlp from the nightly channel and silently discards any thrown failure.
 */
package com.solvitec.player.data.ytdlp

import com.yausername.youtubedl_android.YoutubeDL

internal suspend fun runAutoUpdate(engine: YtDlpEngine) {
    runCatching {
        engine.updateYtDlp(
            YoutubeDL.UpdateChannel.NIGHTLY,
            true,
        )
    }
}
