/*
 * Snapshot of the extraction engine's state; the defaults describe an engine still starting up.
 */
package com.solvitec.player.data.ytdlp

data class EngineStatus(
    val initialized: Boolean = false,
    val initializing: Boolean = true,
    val version: String = "",
    val ffmpegReady: Boolean = false,
    val aria2cReady: Boolean = false,
    val qjsReady: Boolean = false,
    val updating: Boolean = false,
    val userMessage: String = "Ready",
)
