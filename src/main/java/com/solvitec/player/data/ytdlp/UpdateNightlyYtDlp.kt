/*
 * Updates yt-dlp from the nightly channel and silently discards any thrown failure.
 */
package com.solvitec.player.data.ytdlp

import com.yausername.youtubedl_android.YoutubeDL

internal suspend fun YtDlpEngine.updateNightlyYtDlp() {
    runCatching {
        updateYtDlp(
            YoutubeDL.UpdateChannel.NIGHTLY,
            true,
        )
    }
}
