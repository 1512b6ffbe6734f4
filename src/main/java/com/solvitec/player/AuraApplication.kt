/*
 * Creates the process-wide database, download engine and player controller once in onCreate, in
 * that order, because the controller is built from the other two, and exposes them through a
 * static instance. Before any of that, it chains in a crash handler that saves the latest uncaught
 * exception to a private file, which readLastCrashLog later returns.
 */
package com.solvitec.player

import android.app.Application
import com.solvitec.player.data.local.AuraDatabase
import com.solvitec.player.data.ytdlp.YtDlpEngine
import com.solvitec.player.service.AuraPlayerController
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Process-level singleton wiring: Database + YtDlpEngine + PlayerController
 * live for the lifetime of the process.
 */
class AuraApplication : Application() {

    lateinit var database: AuraDatabase
        private set
    lateinit var ytDlpEngine: YtDlpEngine
        private set
    lateinit var playerController: AuraPlayerController
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Installed before the database and engine are built, so a crash during their setup is
        // also recorded.
        installCrashRecorder()
        database = AuraDatabase.get(this)
        ytDlpEngine = YtDlpEngine(this)
        playerController = AuraPlayerController(this, database, ytDlpEngine)
    }

    /**
     * Writes the stack trace of an uncaught exception to a file in the app's private
     * storage so it survives the death of the process, then hands off to the previous
     * handler.
     */
    private fun installCrashRecorder() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val trace = StringWriter().apply {
                    throwable.printStackTrace(PrintWriter(this))
                }.toString()
                val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                // Overwrites the file each time, so only the latest crash is kept, and the text is
                // cut to its first 12,000 characters.
                File(filesDir, CRASH_LOG_FILE).writeText(
                    "[$stamp] Thread: ${thread.name}\n$trace".take(12_000),
                )
            }
            // Runs whether or not the write succeeded, because runCatching swallows any failure,
            // so the previous handler's crash handling still happens.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Returns the last recorded crash log, or an empty string if none exists. */
    @Throws(IOException::class)
    fun readLastCrashLog(): String {
        val file = File(filesDir, CRASH_LOG_FILE)
        return if (file.exists()) file.readText().trim() else ""
    }

    companion object {
        lateinit var instance: AuraApplication
            private set

        private const val CRASH_LOG_FILE = "last_crash.txt"
    }
}
