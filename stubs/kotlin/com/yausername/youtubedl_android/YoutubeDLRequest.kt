/*
 * Stand-in for youtubedl-android's YoutubeDLRequest, YoutubeDLResponse and YoutubeDLException
 * (com.yausername.youtubedl_android): only the members the app calls.
 */
package com.yausername.youtubedl_android

class YoutubeDLRequest(private val url: String) {
    private val options = mutableListOf<Pair<String, String?>>()

    fun addOption(option: String): YoutubeDLRequest = apply { options += option to null }

    fun addOption(option: String, argument: String): YoutubeDLRequest = apply { options += option to argument }

    fun hasOption(option: String): Boolean = options.any { it.first == option }

    /** The yt-dlp arguments: each option with its argument, then the URL. */
    fun buildCommand(): List<String> = options.flatMap { (o, a) -> listOfNotNull(o, a) } + url
}

class YoutubeDLResponse(
    val command: List<String>,
    val exitCode: Int,
    val elapsedTime: Long,
    val out: String,
    val err: String,
)

class YoutubeDLException(message: String?, cause: Throwable? = null) : Exception(message, cause)
