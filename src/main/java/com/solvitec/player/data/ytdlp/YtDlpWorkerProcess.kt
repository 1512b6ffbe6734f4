/*
 * Runs a long-lived Python child process that hosts yt-dlp and answers one JSON request per line
 * over stdin and stdout. startLocked writes the embedded script to app storage, launches the
 * bundled interpreter with runtime paths as arguments, and waits for a ready line before storing
 * the process and its pipes; stopLocked tears all three down together. Every public entry point
 * takes the same mutex, so only one request is in flight and the shared reader and writer never
 * interleave. search, playlist and resolveStream each build a request object and pass it through
 * call, which starts the worker if needed and retries once on a fresh process after a failure.
 */
package com.solvitec.player.data.ytdlp

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * One instance owns at most one worker process; workerName only tags log lines and the stderr
 * thread name, and cacheDir is handed to the script as yt-dlp's cache directory.
 */
class YtDlpWorkerProcess(
    private val appContext: Context,
    private val workerName: String,
    private val cacheDir: File
) {
    /**
     * These three are set only after a successful handshake and cleared together in stopLocked,
     * and isAliveLocked treats any one of them being null as a dead worker.
     */
    private var process: Process? = null
    private var stdinWriter: BufferedWriter? = null
    private var stdoutReader: BufferedReader? = null
    /**
     * Guards every read and write of the fields above; isBusy reports its lock state.
     */
    private val mutex = Mutex()
    /**
     * Lenient parsing with unknown keys ignored lets any reply object parse as a plain JsonObject.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    companion object {
        private const val TAG = "YtDlpWorker"

        /**
         * The script reads argv in the same order the ProcessBuilder passes it. It points
         * sys.stdout at stderr so library output cannot corrupt the protocol, and it writes
         * replies only through the saved real stdout. After a single ready line it handles each
         * non-blank stdin line and writes exactly one JSON reply; any exception becomes ok false
         * with its message. Stream requests try each client tier that the loaded yt-dlp knows, in
         * order, reuse one YoutubeDL per format, sort and client key, and raise the last error if
         * no tier yields a URL.
         */
        private val WORKER_PYTHON_SCRIPT = """
import json
import os
import sys

ytdlp_zip = sys.argv[1]
cache_dir = sys.argv[2]
qjs_path = sys.argv[3]
ffmpeg_path = sys.argv[4]

sys.path.insert(0, ytdlp_zip)

_real_stdout = sys.stdout
sys.stdout = sys.stderr

import yt_dlp
try:
    from yt_dlp.extractor.youtube._base import INNERTUBE_CLIENTS as _YT_CLIENTS
except Exception:
    _YT_CLIENTS = {}


class _SilentLogger:
    def debug(self, msg): pass
    def info(self, msg): pass
    def warning(self, msg): pass
    def error(self, msg): pass


_base_opts = {
    "quiet": True,
    "no_warnings": True,
    "noprogress": True,
    "skip_download": True,
    "cachedir": cache_dir,
    "socket_timeout": 8,
    "retries": 1,
    "extractor_retries": 1,
    "logger": _SilentLogger(),
    # CRITICAL: Disable JS runtime on fast path so non-JIT QuickJS never stalls Helio G85 CPU!
    "js_runtimes": {},
}
if ffmpeg_path and os.path.exists(ffmpeg_path):
    _base_opts["ffmpeg_location"] = ffmpeg_path

_search_ydl = yt_dlp.YoutubeDL({
    **_base_opts,
    "extract_flat": "in_playlist",
    "ignoreerrors": True,
})

# Dynamically detect JS-free instant clients supported by the loaded yt-dlp version:
# visionos returns direct HTTPS 251 opus (143k) + 140 m4a (129k) in ~1s with ZERO JS execution!
_fast_client_tiers = []
for _c in ("visionos", "android_vr", "ios", "android"):
    if not _YT_CLIENTS or _c in _YT_CLIENTS:
        _fast_client_tiers.append([_c])

_stream_ydls = {}


def _get_stream_ydl(fmt, fsort, client_list):
    key = (fmt, fsort, tuple(client_list))
    ydl = _stream_ydls.get(key)
    if ydl is None:
        sort_list = [x.strip() for x in (fsort or "").split(",") if x.strip()]
        opts = {
            **_base_opts,
            "noplaylist": True,
            "format": fmt,
            "format_sort": sort_list,
            "extractor_args": {
                "youtube": {
                    "player_client": client_list,
                    "skip": ["dash", "translated_subs"],
                }
            },
        }
        ydl = yt_dlp.YoutubeDL(opts)
        _stream_ydls[key] = ydl
    return ydl


def _compact_entry(e):
    if not isinstance(e, dict):
        return None
    vid = e.get("id")
    title = e.get("track") or e.get("title")
    if not vid or not title:
        return None
    thumbs = e.get("thumbnails") or []
    best_thumb = e.get("thumbnail") or ""
    if thumbs and isinstance(thumbs, list):
        best_area = -1
        for t in thumbs:
            if isinstance(t, dict) and t.get("url"):
                area = (t.get("width") or 0) * (t.get("height") or 0)
                if area >= best_area:
                    best_area = area
                    best_thumb = t["url"]
    return {
        "id": str(vid),
        "title": str(title),
        "track": e.get("track"),
        "artist": e.get("artist"),
        "artists": e.get("artists"),
        "album": e.get("album"),
        "channel": e.get("channel") or e.get("uploader"),
        "uploader": e.get("uploader"),
        "duration": e.get("duration") or 0,
        "thumbnail": best_thumb,
        "url": e.get("webpage_url") or e.get("url") or "",
        "ie_key": e.get("ie_key") or e.get("extractor_key") or "Youtube",
        "view_count": e.get("view_count") or 0,
        "channel_is_verified": bool(e.get("channel_is_verified")),
        "live_status": e.get("live_status"),
    }


def _collect_entries(info, limit):
    raw = info.get("entries")
    if raw is None:
        one = _compact_entry(info)
        return [one] if one else []
    out = []
    for item in raw:
        if item is None:
            continue
        if isinstance(item, dict) and "entries" in item:
            for sub in (item.get("entries") or []):
                ce = _compact_entry(sub)
                if ce:
                    out.append(ce)
                    if len(out) >= limit:
                        return out
        else:
            ce = _compact_entry(item)
            if ce:
                out.append(ce)
                if len(out) >= limit:
                    return out
    return out


def _extract_subtitle_urls(info):
    out = {}
    for field, out_key in (("subtitles", "human_json3"), ("automatic_captions", "auto_json3")):
        subs = info.get(field)
        if not isinstance(subs, dict) or not subs:
            continue
        keys = [k for k in subs.keys() if k != "live_chat"]
        keys.sort(key=lambda k: 0 if k.lower() == "en" else (1 if k.lower().startswith("en") else (2 if "orig" in k.lower() else 5)))
        for lang in keys:
            fmts = subs.get(lang) or []
            for f in fmts:
                if isinstance(f, dict) and f.get("ext") == "json3" and f.get("url"):
                    out[out_key] = f["url"]
                    break
            if out_key in out:
                break
    return out


def _pick_stream_from_info(info):
    stream_url = info.get("url") or ""
    headers = info.get("http_headers") or {}
    acodec = info.get("acodec") or ""
    ext = info.get("ext") or ""
    abr = info.get("abr") or 160

    if not stream_url:
        candidates = info.get("requested_formats") or info.get("formats") or []
        for f in reversed(candidates):
            if isinstance(f, dict) and f.get("url") and f.get("acodec") != "none":
                stream_url = f["url"]
                headers = f.get("http_headers") or headers
                acodec = f.get("acodec") or acodec
                ext = f.get("ext") or ext
                abr = f.get("abr") or abr
                break

    if not stream_url:
        return None

    thumbs = info.get("thumbnails") or []
    best_thumb = info.get("thumbnail") or ""
    if thumbs:
        best_area = -1
        for t in thumbs:
            if isinstance(t, dict) and t.get("url"):
                area = (t.get("width") or 0) * (t.get("height") or 0)
                if area >= best_area:
                    best_area = area
                    best_thumb = t["url"]

    return {
        "ok": True,
        "url": stream_url,
        "http_headers": headers,
        "acodec": acodec,
        "ext": ext,
        "abr": abr,
        "track": info.get("track"),
        "title": info.get("title"),
        "artist": info.get("artist"),
        "artists": info.get("artists"),
        "album": info.get("album"),
        "duration": info.get("duration") or 0,
        "thumbnail": best_thumb,
        "subtitle_urls": _extract_subtitle_urls(info),
        "description": (info.get("description") or "")[:2000],
    }


def _handle(req):
    cmd = req.get("cmd")
    if cmd == "search":
        target = req["target"]
        limit = int(req.get("limit", 18))
        info = _search_ydl.extract_info(target, download=False)
        entries = _collect_entries(info or {}, limit)
        return {"ok": True, "entries": entries}

    if cmd == "playlist":
        url = req["url"]
        limit = int(req.get("limit", 35))
        ydl = yt_dlp.YoutubeDL({
            **_base_opts,
            "extract_flat": "in_playlist",
            "ignoreerrors": True,
            "yesplaylist": True,
            "playlist_items": f"1:{limit}",
        })
        info = ydl.extract_info(url, download=False) or {}
        entries = _collect_entries(info, limit)
        return {
            "ok": True,
            "title": info.get("title") or "Imported Playlist",
            "uploader": info.get("uploader") or info.get("channel") or "Playlist",
            "entries": entries,
        }

    if cmd == "stream":
        url = req["url"]
        fmt = req["format"]
        fsort = req.get("format_sort", "")
        last_err = "No playable audio format found"

        # Try JS-free instant clients one by one (visionos -> android_vr -> ios -> android)
        # First client (visionos) succeeds in ~1s with direct 143k Opus / 129k M4A & ZERO QuickJS!
        for clients in _fast_client_tiers:
            try:
                ydl = _get_stream_ydl(fmt, fsort, clients)
                info = ydl.extract_info(url, download=False)
                if isinstance(info, dict):
                    picked = _pick_stream_from_info(info)
                    if picked is not None:
                        return picked
            except Exception as ex:
                last_err = str(ex)

        raise RuntimeError(last_err)

    return {"ok": False, "error": f"Unknown cmd: {cmd}"}


_real_stdout.write(json.dumps({"ready": True}) + "\n")
_real_stdout.flush()

for _line in sys.stdin:
    _line = _line.strip()
    if not _line:
        continue
    try:
        _req = json.loads(_line)
        _res = _handle(_req)
    except Exception as _ex:
        _res = {"ok": False, "error": str(_ex)}
    _real_stdout.write(json.dumps(_res, ensure_ascii=False) + "\n")
    _real_stdout.flush()
""".trimIndent()
    }

    /**
     * The script is rewritten on every start, so the file on disk always matches the embedded
     * text.
     */
    private fun ensureScriptFile(): File {
        val file = File(appContext.filesDir, "aura_ytdlp_worker_v21.py")
        file.writeText(WORKER_PYTHON_SCRIPT)
        return file
    }

    /**
     * Caller must hold the mutex. It stops any previous process first, so a half-dead worker is
     * never left running beside the new one. It throws if the interpreter or yt-dlp has not been
     * unpacked, and it throws if the handshake fails.
     */
    private fun startLocked() {
        stopLocked()
        val root = File(appContext.noBackupFilesDir, "youtubedl-android")
        val packages = File(root, "packages")
        val nativeLibDir = File(appContext.applicationInfo.nativeLibraryDir)
        
        val pythonLib = File(nativeLibDir, "libpython.so")
        val qjsLib = File(nativeLibDir, "libqjs.so")
        val ffmpegLib = File(nativeLibDir, "libffmpeg.so")
        
        val pythonDir = File(packages, "python")
        val ffmpegDir = File(packages, "ffmpeg")
        val aria2Dir = File(packages, "aria2c")
        val ytDlpBin = File(File(root, "yt-dlp"), "yt-dlp")
        
        if (!pythonLib.exists() || !ytDlpBin.exists()) {
            throw IllegalStateException("Engine runtime not unpacked yet")
        }

        val scriptFile = ensureScriptFile()
        
        // The -u flag keeps Python unbuffered; the four arguments after the script path become
        // sys.argv[1] to sys.argv[4] in the script.
        val builder = ProcessBuilder(
            pythonLib.absolutePath,
            "-u",
            scriptFile.absolutePath,
            ytDlpBin.absolutePath,
            cacheDir.absolutePath,
            qjsLib.absolutePath,
            ffmpegLib.absolutePath
        )
        val env = builder.environment()
        // Colon-joined library directories under packages let the interpreter and its extension
        // modules find the unpacked shared libraries.
        env["LD_LIBRARY_PATH"] = listOf(
            "${pythonDir.absolutePath}/usr/lib",
            "${ffmpegDir.absolutePath}/usr/lib",
            "${aria2Dir.absolutePath}/usr/lib"
        ).joinToString(":")
        // Certificate file, Python home and HOME all point into the unpacked Python tree, and temp
        // files go to the app cache directory.
        env["SSL_CERT_FILE"] = "${pythonDir.absolutePath}/usr/etc/tls/cert.pem"
        env["PATH"] = System.getenv("PATH") + ":" + nativeLibDir.absolutePath
        env["PYTHONHOME"] = "${pythonDir.absolutePath}/usr"
        env["HOME"] = "${pythonDir.absolutePath}/usr"
        env["TMPDIR"] = appContext.cacheDir.absolutePath
        // Prevents Python from writing bytecode files next to the script and modules.
        env["PYTHONDONTWRITEBYTECODE"] = "1"

        val p = builder.start()
        // Forward the worker's stderr to logcat
        Thread {
            // Drains stderr, which also carries the script's redirected stdout, so the child never
            // blocks on a full pipe. The loop ends at EOF when the process dies or the stream is
            // closed, and runCatching absorbs the read error that closing can raise. The thread is
            // a daemon, so it never keeps the JVM alive.
            runCatching {
                p.errorStream.bufferedReader().use { r ->
                    while (true) {
                        val ln = r.readLine() ?: break
                        if (ln.isNotBlank()) Log.d(TAG, "[$workerName:err] $ln")
                    }
                }
            }
        }.apply { isDaemon = true; name = "ytdlp-err-$workerName" }.start()

        val r = p.inputStream.bufferedReader(Charsets.UTF_8)
        val w = p.outputStream.bufferedWriter(Charsets.UTF_8)
        
        // Blocks until the worker has imported yt-dlp and built its base options; null means the
        // child closed stdout before becoming ready. The fields are still unset, so a failed
        // handshake destroys the process here, which also closes its pipes.
        val handshake = r.readLine() ?: run { p.destroyForcibly(); throw IllegalStateException("Worker $workerName exited during startup") }
        // Accepts both compact and spaced serialization; Python's json.dumps with default
        // separators produces the spaced form.
        if (!handshake.contains("\"ready\":true") && !handshake.contains("\"ready\": true")) {
            p.destroyForcibly()
            throw IllegalStateException("Unexpected worker handshake: $handshake")
        }

        // Assigned only after the handshake, so a failed start leaves every field null and
        // isAliveLocked false.
        process = p
        stdoutReader = r
        stdinWriter = w
        Log.i(TAG, "Fast yt-dlp worker [$workerName] booted and warm!")
    }

    private fun isAliveLocked(): Boolean {
        val p = process ?: return false
        // A running process without both pipes still counts as dead, which forces a full restart.
        return p.isAlive && stdinWriter != null && stdoutReader != null
    }

    /**
     * Each step is wrapped separately so a failure closing one pipe never skips killing the
     * process or clearing the fields.
     */
    private fun stopLocked() {
        runCatching { stdinWriter?.close() }
        runCatching { stdoutReader?.close() }
        runCatching { process?.destroyForcibly() }
        process = null
        stdinWriter = null
        stdoutReader = null
    }

    /**
     * True while any call, warmup or restart holds the mutex, including a slow startup; it is only
     * a snapshot and may change right after it is read.
     */
    fun isBusy(): Boolean = mutex.isLocked

    /**
     * Starts the worker ahead of time only if it is not already alive; a failure is logged and
     * swallowed, so the next call tries the start again.
     */
    suspend fun warmup() = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!isAliveLocked()) {
                runCatching { startLocked() }.exceptionOrNull()?.let {
                    Log.w(TAG, "Warmup [$workerName] failed: ${it.message}")
                }
            }
        }
    }

    /**
     * Always replaces the worker, even a healthy one, and reports a start failure as a Result
     * instead of throwing.
     */
    suspend fun restart(): Result<Unit> = withContext(Dispatchers.IO) {
        mutex.withLock {
            stopLocked()
            runCatching { startLocked() }
        }
    }

    /**
     * A failure of the initial start propagates without a retry. After that, any error from the
     * first attempt, including an ok false reply, restarts the worker and resends once. An error
     * from the second attempt propagates to the caller, and timeoutMs applies to each attempt
     * separately.
     */
    suspend fun call(
        requestPayload: JsonObject,
        timeoutMs: Long = 16_000L
    ): JsonObject = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!isAliveLocked()) {
                startLocked()
            }
            
            // On error or timeout, restart the worker and retry once
            try {
                killOnTimeout(timeoutMs) {
                    sendAndReadLocked(requestPayload)
                }
            } catch (e: Exception) {
                // A cancelled caller is no worker failure: the worker stays, and the reply it read
                // keeps requests and replies paired.
                if (e is CancellationException) throw e
                Log.w(TAG, "Worker [$workerName] resetting after error/timeout: ${e.message}")
                // Killing the old process before retrying ensures a late reply to the first
                // request can never be read as the answer to the resent one.
                stopLocked()
                startLocked()
                killOnTimeout(timeoutMs) {
                    sendAndReadLocked(requestPayload)
                }
            }
        }
    }

    /**
     * withTimeout could not stop the blocking readLine, so a watchdog kills the worker once
     * timeoutMs has passed; the read then ends at EOF and throws. The watchdog outlives a cancelled
     * caller, whose read still blocks until then.
     */
    private suspend fun <T> killOnTimeout(timeoutMs: Long, block: () -> T): T = coroutineScope {
        val p = process
        val watchdog = launch(NonCancellable) { delay(timeoutMs); p?.destroyForcibly() }
        try { block() } finally { watchdog.cancel() }
    }

    /**
     * Writes one request line and reads one reply line. The pairing holds only because the mutex
     * serializes callers and the script answers every non-blank line exactly once.
     */
    private fun sendAndReadLocked(payload: JsonObject): JsonObject {
        val w = stdinWriter ?: throw IllegalStateException("Worker writer missing")
        val r = stdoutReader ?: throw IllegalStateException("Worker reader missing")
        w.write(payload.toString())
        w.newLine()
        w.flush()
        
        val line = r.readLine() ?: throw IllegalStateException("Worker EOF")
        val obj = json.parseToJsonElement(line).jsonObject
        // ok must be the JSON literal true, whose content is "true". A missing or false ok throws
        // with the worker's error text, or with "Extraction error" when there is none.
        if (obj["ok"]?.jsonPrimitive?.contentOrNull != "true") {
            val err = obj["error"]?.jsonPrimitive?.contentOrNull ?: "Extraction error"
            throw IllegalStateException(err)
        }
        return obj
    }

    /**
     * The limit default of 18 matches the script's own default. The target goes to yt-dlp's
     * extract_info unchanged, and the reply's entries are compact dicts, with nested entry lists
     * flattened one level and capped at limit.
     */
    suspend fun search(target: String, limit: Int = 18): JsonObject = call(
        requestPayload = buildJsonObject {
            put("cmd", "search")
            put("target", target)
            put("limit", limit)
        },
        timeoutMs = 15_000L
    )

    /**
     * The limit becomes the playlist_items range, so 35 gives "1:35". The reply falls back to
     * "Imported Playlist" for the title and "Playlist" for the uploader when yt-dlp gives neither.
     */
    suspend fun playlist(url: String, limit: Int = 35): JsonObject = call(
        requestPayload = buildJsonObject {
            put("cmd", "playlist")
            put("url", url)
            put("limit", limit)
        },
        timeoutMs = 16_000L
    )

    /**
     * The script splits formatSort on commas and drops blank pieces, so "acodec:opus, abr" becomes
     * ["acodec:opus", "abr"]. The reply carries the stream URL, headers, codec, extension, abr
     * (160 when unknown), metadata, json3 subtitle URLs with English preferred, and a description
     * cut to 2000 characters.
     */
    suspend fun resolveStream(
        url: String,
        formatSelector: String,
        formatSort: String
    ): JsonObject = call(
        requestPayload = buildJsonObject {
            put("cmd", "stream")
            put("url", url)
            put("format", formatSelector)
            put("format_sort", formatSort)
        },
        timeoutMs = 15_000L
    )
}
