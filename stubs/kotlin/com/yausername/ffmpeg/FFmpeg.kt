/*
 * Stand-in for youtubedl-android's FFmpeg (com.yausername.ffmpeg): init links the machine's ffmpeg
 * as <nativeLibraryDir>/libffmpeg.so, where the library would unpack its own, or throws without one.
 */
package com.yausername.ffmpeg

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLException

object FFmpeg {
    @JvmStatic
    fun getInstance() = this

    fun init(context: Context) {
        if (!YoutubeDL.linkTool(context, "ffmpeg", "libffmpeg.so")) throw YoutubeDLException("ffmpeg is not installed")
    }
}
