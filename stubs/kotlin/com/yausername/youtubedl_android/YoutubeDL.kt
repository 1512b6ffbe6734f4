/*
 * Stand-in for youtubedl-android's YoutubeDL (com.yausername.youtubedl_android): only the members the
 * app calls. init does what the library's install does on a device, with the machine's tools: links
 * python3 as <nativeLibraryDir>/libpython.so (nativeLibraryDir, null under Robolectric, becomes
 * <noBackupFilesDir>/youtubedl-android/nativelib), packages/python/usr to its prefix (PYTHONHOME),
 * ffmpeg as libffmpeg.so, and installs the bundled yt-dlp stand-in (raw resource ytdlp) at
 * youtubedl-android/yt-dlp/yt-dlp. Web stand-in base: property trilox.webBase, else env TRILOX_WEB_BASE.
 */
package com.yausername.youtubedl_android

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object YoutubeDL {
    enum class UpdateChannel(val repo: String) {
        STABLE("yt-dlp"), NIGHTLY("yt-dlp-nightly-builds"), MASTER("yt-dlp-master-builds")
    }

    enum class UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    /** What execute throws, as the library does, when destroyProcessById ended its process. */
    class CanceledException : Exception()

    const val DEFAULT_WEB_BASE = "http://127.0.0.1:18765"
    private var python: String? = null
    private var program: File? = null
    private var ffmpeg: File? = null
    private val processes = ConcurrentHashMap<String, Process>()
    private val progressLine = Regex("""\[download]\s+(\d+(?:\.\d+)?)%(?:.*?ETA\s+([\d:]+))?""")

    @JvmStatic
    fun getInstance() = this

    fun webBase(): String? =
        (System.getProperty("trilox.webBase") ?: System.getenv("TRILOX_WEB_BASE"))?.trimEnd('/')?.ifBlank { null }

    private fun root(c: Context) = File(c.noBackupFilesDir, "youtubedl-android")

    /** The app's native-library folder, made and set where the host leaves it null. */
    internal fun nativeDir(context: Context): File {
        context.applicationInfo.nativeLibraryDir?.let { return File(it) }
        val dir = File(root(context), "nativelib").apply { mkdirs() }
        listOfNotNull(context, context.applicationContext).forEach { it.applicationInfo.nativeLibraryDir = dir.path }
        if (context.applicationInfo.nativeLibraryDir != dir.path) throw YoutubeDLException("nativeLibraryDir cannot be set")
        return dir
    }

    private fun link(link: File, target: String) {
        link.parentFile?.mkdirs()
        Files.deleteIfExists(link.toPath())
        Files.createSymbolicLink(link.toPath(), Paths.get(target))
    }

    /** Links the machine's [tool] (on PATH) as <nativeLibraryDir>/[libName]; false if absent. */
    internal fun linkTool(context: Context, tool: String, libName: String): Boolean {
        val exe = (System.getenv("PATH").orEmpty().split(':') + "/usr/bin")
            .map { File(it, tool) }.firstOrNull { it.isFile && it.canExecute() } ?: return false
        link(File(nativeDir(context), libName), exe.canonicalPath)
        return true
    }

    /** The real interpreter behind `python3` (not a launcher script) and its prefix. */
    private fun findPython(): List<String> {
        for (cmd in listOf("python3", "/usr/bin/python3")) {
            val lines = runCatching {
                val p = ProcessBuilder(cmd, "-c", "import os,sys;print(os.path.realpath(sys.executable));print(sys.base_prefix)")
                    .redirectErrorStream(true).start()
                p.inputStream.bufferedReader().readLines().also { p.waitFor() }.takeIf { p.exitValue() == 0 }
            }.getOrNull()
            if (lines != null && lines.size >= 2 && File(lines[0]).canExecute()) return lines.take(2)
        }
        throw YoutubeDLException("python3 not found on this machine")
    }

    /** __version__ of a yt-dlp stand-in zip, or null. */
    private fun zipVersion(f: File): String? = runCatching {
        ZipFile(f).use { z ->
            val text = z.getInputStream(z.getEntry("yt_dlp/version.py")).bufferedReader().readText()
            Regex("""__version__\s*=\s*['"]([^'"]+)""").find(text)?.groupValues?.get(1)
        }
    }.getOrNull()

    private fun newer(a: String, b: String): Boolean {
        val (x, y) = listOf(a, b).map { v -> v.split('.').map { it.toLongOrNull() ?: 0 } }
        return (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 }.compareTo(y.getOrElse(it) { 0 }) }
            .firstOrNull { it != 0 }?.let { it > 0 } ?: false
    }

    @Synchronized
    fun init(context: Context) {
        val (exe, prefix) = findPython()
        val root = root(context)
        link(File(nativeDir(context), "libpython.so"), exe)
        link(File(root, "packages/python/usr"), prefix)
        ffmpeg = if (linkTool(context, "ffmpeg", "libffmpeg.so")) File(nativeDir(context), "libffmpeg.so") else null
        val prog = File(root, "yt-dlp/yt-dlp").apply { parentFile?.mkdirs() }
        val res = context.resources.getIdentifier("ytdlp", "raw", context.packageName)
        if (res == 0) throw YoutubeDLException("bundled yt-dlp (raw resource ytdlp) missing")
        val bundled = File(prog.parentFile, "bundled.tmp")
        context.resources.openRawResource(res).use { input -> bundled.outputStream().use { input.copyTo(it) } }
        val have = if (prog.exists()) zipVersion(prog) else null
        val offered = zipVersion(bundled) ?: throw YoutubeDLException("bundled yt-dlp has no version")
        if (have == null || newer(offered, have)) bundled.copyTo(prog, overwrite = true)
        bundled.delete()
        // The app starts its worker with its own environment: the yt-dlp stand-in reads the base here.
        val baseFile = File(prog.parentFile, "trilox-web-base")
        webBase()?.let { baseFile.writeText(it) } ?: baseFile.delete()
        python = exe
        program = prog
    }

    fun version(context: Context): String? =
        File(root(context), "yt-dlp/yt-dlp").takeIf { it.exists() }?.let { zipVersion(it) }

    fun versionName(context: Context): String? =
        context.getSharedPreferences("youtubedl-android-standin", Context.MODE_PRIVATE).getString("versionName", null)

    @JvmOverloads
    fun execute(
        request: YoutubeDLRequest,
        processId: String? = null,
        callback: ((Float, Long, String) -> Unit)? = null,
    ): YoutubeDLResponse {
        val py = python ?: throw YoutubeDLException("instance not initialized")
        if (processId != null && processes.containsKey(processId)) throw YoutubeDLException("Process ID already exists")
        val command = mutableListOf(py, program!!.path)
        ffmpeg?.takeIf { it.exists() && !request.hasOption("--ffmpeg-location") }
            ?.let { command += listOf("--ffmpeg-location", it.path) }
        command += request.buildCommand()
        val builder = ProcessBuilder(command)
        builder.environment()["PYTHONDONTWRITEBYTECODE"] = "1"
        webBase()?.let { builder.environment()["TRILOX_WEB_BASE"] = it }
        // A test can slow downloads (e.g. "200K") to cancel one midway: the stand-in's default --limit-rate.
        System.getProperty("trilox.limitRate")?.let { builder.environment()["TRILOX_LIMIT_RATE"] = it }
        val started = System.currentTimeMillis()
        val process = builder.start()
        processId?.let { processes[it] = process }
        val err = StringBuffer()
        val errThread = Thread { process.errorStream.bufferedReader().forEachLine { err.append(it).append('\n') } }
            .apply { isDaemon = true; start() }
        try {
            val out = StringBuilder()
            val canceled = { processId != null && processes[processId] !== process }
            try {
                process.inputStream.bufferedReader().forEachLine { line ->
                    out.append(line).append('\n')
                    val m = progressLine.find(line)
                    if (m != null && callback != null) {
                        val eta = m.groupValues[2].split(':').filter { it.isNotEmpty() }.fold(0L) { acc, s -> acc * 60 + s.toLong() }
                        callback(m.groupValues[1].toFloat(), eta, line)
                    }
                }
            } catch (e: java.io.IOException) {
                // destroyProcessById closes the process's streams under this reader.
                if (canceled()) throw CanceledException() else throw e
            }
            val code = process.waitFor()
            errThread.join(2000)
            if (canceled()) throw CanceledException()
            if (code != 0) throw YoutubeDLException(err.toString().trim().ifBlank { "yt-dlp exited with code $code" })
            return YoutubeDLResponse(command, code, System.currentTimeMillis() - started, out.toString(), err.toString())
        } finally {
            processId?.let { processes.remove(it, process) }
        }
    }

    fun destroyProcessById(id: String): Boolean {
        val p = processes.remove(id) ?: return false
        p.descendants().forEach { it.destroy() }
        p.destroy()
        return true
    }

    /** Installs the channel's newest stand-in release if newer than the installed one. */
    @Synchronized
    fun updateYoutubeDL(context: Context, updateChannel: UpdateChannel = UpdateChannel.STABLE): UpdateStatus? {
        val prog = File(root(context), "yt-dlp/yt-dlp")
        val http = OkHttpClient()
        val base = webBase() ?: DEFAULT_WEB_BASE
        // Where the library asks GitHub's releases API, this stub sends the same
        // repos/yt-dlp/<channel>/releases/latest path to webBase(), or to DEFAULT_WEB_BASE when
        // neither the property nor the environment sets one.
        val release = http.newCall(Request.Builder().url("$base/repos/yt-dlp/${updateChannel.repo}/releases/latest").build())
            .execute().use { r ->
                if (!r.isSuccessful) throw YoutubeDLException("update check failed: HTTP ${r.code}")
                JSONObject(r.body!!.string())
            }
        val tag = release.getString("tag_name")
        val current = version(context)
        if (current != null && !newer(tag, current)) return UpdateStatus.ALREADY_UP_TO_DATE
        val assets = release.getJSONArray("assets")
        val url = (0 until assets.length()).map { assets.getJSONObject(it) }
            .firstOrNull { it.optString("name") == "yt-dlp" }?.getString("browser_download_url")
            ?: throw YoutubeDLException("release $tag has no yt-dlp asset")
        val tmp = File(prog.parentFile, "yt-dlp.download").apply { parentFile?.mkdirs() }
        http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw YoutubeDLException("download failed: HTTP ${r.code}")
            tmp.outputStream().use { r.body!!.byteStream().copyTo(it) }
        }
        if (zipVersion(tmp) != tag) throw YoutubeDLException("downloaded yt-dlp is not release $tag").also { tmp.delete() }
        if (!tmp.renameTo(prog)) throw YoutubeDLException("cannot install $prog")
        context.getSharedPreferences("youtubedl-android-standin", Context.MODE_PRIVATE).edit()
            .putString("versionName", release.optString("name", tag)).apply()
        return UpdateStatus.DONE
    }
}
