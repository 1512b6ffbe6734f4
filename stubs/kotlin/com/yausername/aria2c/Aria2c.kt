/*
 * Stand-in for youtubedl-android's Aria2c (com.yausername.aria2c): init links the machine's aria2c as
 * <nativeLibraryDir>/libaria2c.so, or throws when there is none (the usual case here).
 */
package com.yausername.aria2c

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLException

object Aria2c {
    @JvmStatic
    fun getInstance() = this

    fun init(context: Context) {
        if (!YoutubeDL.linkTool(context, "aria2c", "libaria2c.so")) throw YoutubeDLException("aria2c is not installed")
    }
}
