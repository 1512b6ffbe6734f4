package com.solvitec.player

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.solvitec.player.data.local.AuraDatabase
import com.solvitec.player.service.AuraPlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit

/** Starts the web stand-in (stubs/web) once per test JVM and gives the app a network. */
object StandIns {
    val webBase: String = System.getProperty("trilox.webBase") ?: "http://127.0.0.1:18765"
    private var server: Process? = null

    @Synchronized
    fun start() {
        if (server?.isAlive == true || reachable()) return
        val port = URL(webBase).port.toString()
        val process = ProcessBuilder("python3", "stubs/web/server.py", port).redirectErrorStream(true).start()
        val ready = process.inputStream.bufferedReader().readLine()
        check(ready?.startsWith("READY") == true) { "web stand-in did not start: $ready" }
        Thread { process.inputStream.bufferedReader().forEachLine { } }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        server = process
    }

    private fun reachable() = runCatching { URL("$webBase/").openConnection().apply { connectTimeout = 300 }.connect() }.isSuccess

    /**
     * One test is one app process on a device; in one JVM two statics outlive it: the view-model
     * factory (which keeps the first Application) and the database singleton. As at a process's
     * death the database is left open: the ended app's last writes may still be running. Its
     * player stops, or it would play on under the next test's app.
     */
    fun endProcess() {
        AuraApplication.instance.playerController.exoPlayer.stop()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        AuraDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** A device has a network; Robolectric's ConnectivityManager reports none with internet. */
    fun giveNetwork() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Lets the main looper's clock run in small steps until [done] or the timeout. */
    fun settle(timeoutMs: Long = 20_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(5)
        }
        return done()
    }

    /** Draws every window (activity, dialogs, sheets) into target/screenshots/<name>-N.png. */
    fun screenshot(name: String) {
        val dir = File("target/screenshots").apply { mkdirs() }
        WindowManagerGlobal.getInstance().windowViews.forEachIndexed { i, v ->
            if (v.width > 0 && v.height > 0) {
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                val f = File(dir, "$name-$i.png")
                f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${f.absolutePath}")
            }
        }
    }

    /**
     * Waits for the engine's start: init, then the yt-dlp update that a fresh install runs on its
     * own (it replaces the program that the worker and the command line read).
     */
    fun awaitEngine(): Boolean = settle(30_000) {
        AuraApplication.instance.ytDlpEngine.status.value.userMessage.startsWith("Updated engine to")
    }
}

/**
 * On a device the system creates and binds the app's playback service when the controller starts
 * it; Robolectric binds only a service whose binder is registered. Destroy the returned service in
 * @After: its MediaSession id is process-wide and would block the next test's session.
 */
fun StandIns.playbackService(): ServiceController<AuraPlaybackService> {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val service = Robolectric.buildService(AuraPlaybackService::class.java).create()
    val component = ComponentName(app, AuraPlaybackService::class.java)
    val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
    shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
    return service
}
