/*
 * Holds the embedded node's status in atomic fields shared across threads and wraps its local HTTP
 * API and gateway. The node service reports through markStarting, markReady, markFailed and
 * markStopped. Every API helper checks isReady first and returns false or does nothing when the
 * node is down. Requests go through apiPost, which throws on a non-2xx reply, and each public
 * wrapper turns that into a logged false. Disk helpers locate the repo, size it and run GC past a
 * budget, while daemonBinary finds or unpacks the executable that the service launches.
 */
package com.sellavik.client

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * Process-wide state of the embedded Kubo node, plus helpers for its HTTP API and gateway.
 *
 * [ensureStartedAndReady] starts [IpfsNodeService] if needed, then polls up to the given
 * timeout until Kubo reports ready.
 */
object IpfsSession {

    private const val TAG = "IpfsSession"

    const val ABI_MODE_KUBO = "kubo"
    const val ABI_MODE_UNAVAILABLE = "unavailable"

    const val API_PORT = 15001
    const val GATEWAY_PORT = 18080

    /**
     * Changed only by the mark* methods; readers poll it from any thread, for example awaitReady
     * every 200 ms.
     */
    private val ready = AtomicBoolean(false)
    private val lastError = AtomicReference("")
    private val peerCount = AtomicReference(0)
    private val nodeId = AtomicReference("")
    /**
     * Switches to kubo only in markReady and back to unavailable only in markFailed, so
     * markStopped leaves the last mode in place.
     */
    private val abiMode = AtomicReference(ABI_MODE_UNAVAILABLE)

    fun isReady(): Boolean = ready.get()

    fun lastError(): String = lastError.get().orEmpty()

    fun peerCount(): Int = peerCount.get()

    fun nodeId(): String = nodeId.get().orEmpty()

    fun abiMode(): String = abiMode.get()

    /**
     * Example: on a device whose first supported ABI is arm64-v8a with a ready node this gives
     * "arm64-v8a / kubo"; an empty ABI list yields " / kubo".
     */
    fun abiLabel(): String {
        val primary = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
        return "$primary / ${abiMode()}"
    }

    fun gatewayUrl(cid: String): String {
        // Only surrounding whitespace and leading slashes are removed, so " /abc" becomes the
        // gateway base followed by /ipfs/abc.
        val c = cid.trim().trimStart('/')
        return "${gatewayBaseUrl()}/ipfs/$c"
    }

    fun markStarting() {
        ready.set(false)
        lastError.set("")
    }

    /**
     * The id and mode are written before ready is set, so a thread that sees ready also sees them.
     * The peer refresh must come after, since it returns early while ready is false.
     */
    fun markReady(id: String) {
        nodeId.set(id)
        abiMode.set(ABI_MODE_KUBO)
        ready.set(true)
        lastError.set("")
        refreshPeersAsync()
    }

    /**
     * Keeps nodeId and peerCount as they were; only markStopped clears them.
     */
    fun markFailed(msg: String) {
        ready.set(false)
        abiMode.set(ABI_MODE_UNAVAILABLE)
        lastError.set(msg)
    }

    /**
     * Leaves lastError and abiMode untouched, so an earlier failure message is still readable
     * after a stop.
     */
    fun markStopped() {
        ready.set(false)
        nodeId.set("")
        peerCount.set(0)
    }

    /**
     * Best-effort: recursively fetch a CID from the swarm into the local repo (non-blocking caller).
     * Runs on a background thread.
     */
    fun ensureFetching(cid: String) {
        val c = cid.trim()
        // Blank CIDs and a stopped node are dropped silently; errors on the worker thread are only
        // logged, so the caller never learns the outcome.
        if (c.isEmpty() || !isReady()) return
        // Starts one new thread per call, named after the CID; nothing limits how many run at
        // once.
        Thread(Runnable {
            try {
                apiPost(
                    pathAndQuery = "refs?arg=${enc(c)}&recursive=true&unique=true",
                    // Read to the end: the node fetches while it streams, and closing stops it.
                    readBody = true,
                    timeoutMs = 120_000,
                )
            } catch (e: Exception) {
                Log.w(TAG, "ensureFetching $c: ${e.message}")
            }
        }, "ipfs-fetch-$c").start()
    }

    /** Recursive pin via Kubo API. */
    fun pinAdd(cid: String): Boolean {
        val c = cid.trim()
        if (c.isEmpty() || !isReady()) return false
        // The 600 s read timeout applies while the body is read to the end, so the call can block
        // its thread for up to ten minutes; any HTTP error or timeout becomes false.
        return try {
            apiPost(
                pathAndQuery = "pin/add?arg=${enc(c)}&recursive=true",
                readBody = true,
                timeoutMs = 600_000,
            )
            true
        } catch (e: Exception) {
            Log.w(TAG, "pinAdd: ${e.message}")
            false
        }
    }

    /**
     * Follows the same pattern as pinAdd with a 120 s read timeout; false covers a blank CID, a
     * stopped node, an HTTP error or a timeout.
     */
    fun pinRm(cid: String): Boolean {
        val c = cid.trim()
        if (c.isEmpty() || !isReady()) return false
        return try {
            apiPost(
                pathAndQuery = "pin/rm?arg=${enc(c)}&recursive=true",
                readBody = true,
                timeoutMs = 120_000,
            )
            true
        } catch (e: Exception) {
            Log.w(TAG, "pinRm: ${e.message}")
            false
        }
    }

    /** Trigger repo GC. */
    fun repoGc(): Boolean {
        if (!isReady()) return false
        return try {
            // The body is read in full before success is reported, which is why the read timeout
            // is 300 s.
            apiPost("repo/gc", readBody = true, timeoutMs = 300_000)
            true
        } catch (e: Exception) {
            Log.w(TAG, "repoGc: ${e.message}")
            false
        }
    }

    /** Approximate bytes under [repoPath] on disk (walks files). */
    fun repoBytes(context: Context): Long {
        // Any exception while walking yields 0, which maybeGcIfOverBudget treats as under budget.
        return try {
            dirSize(repoPath(context))
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Run GC when the repo reaches [highWaterBytes].
     * Default cap: ~6GB on TV and 32-bit ARM devices, ~16GB otherwise.
     */
    fun maybeGcIfOverBudget(context: Context, highWaterBytes: Long = -1L): Boolean {
        // A non-positive argument selects the device default: 6L * 1024^3 = 6,442,450,944 bytes on
        // a leanback (TV) device or when the first ABI is armeabi-v7a or armeabi, otherwise
        // 17,179,869,184 bytes.
        val cap = if (highWaterBytes > 0L) highWaterBytes else {
            val abi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
            val tv = try {
                context.packageManager.hasSystemFeature("android.software.leanback")
            } catch (_: Exception) {
                false
            }
            when {
                tv || abi == "armeabi-v7a" || abi == "armeabi" -> 6L * 1024 * 1024 * 1024
                else -> 16L * 1024 * 1024 * 1024
            }
        }
        val used = repoBytes(context)
        // GC fires when used >= cap, so with the 6 GiB cap a repo of exactly 6,442,450,944 bytes
        // triggers it. The result is repoGc's, which is false if the node is not ready.
        if (used < cap) return false
        Log.i(TAG, "repo over budget used=$used cap=$cap — GC")
        return repoGc()
    }

    /**
     * Uses an explicit stack instead of recursion so deep trees cannot overflow the call stack. A
     * missing path counts as 0, and a directory whose listFiles returns null is skipped.
     */
    private fun dirSize(dir: File): Long {
        if (!dir.exists()) return 0L
        var total = 0L
        val stack = ArrayDeque<File>()
        stack.add(dir)
        while (stack.isNotEmpty()) {
            val f = stack.removeLast()
            if (f.isFile) {
                total += f.length()
            } else {
                f.listFiles()?.forEach { stack.add(it) }
            }
        }
        return total
    }

    fun refreshPeersAsync() {
        if (!isReady()) return
        Thread(Runnable {
            try {
                // A null body returns without changing the count; apiPost gives null only when no
                // stream was available.
                val raw = apiPost("swarm/peers", readBody = true, timeoutMs = 15_000) ?: return@Runnable
                val count = when {
                    // A JSON reply counts the Peers (or peers) array, or 0 if neither exists; any
                    // other text counts non-blank lines, so three peer lines give 3.
                    raw.trimStart().startsWith("{") -> {
                        val root = JSONObject(raw)
                        val peers = root.optJSONArray("Peers") ?: root.optJSONArray("peers")
                        peers?.length() ?: 0
                    }
                    else -> raw.lineSequence().count { it.isNotBlank() }
                }
                peerCount.set(count)
            } catch (_: Exception) {
                // keep last value
            }
        }, "ipfs-peers").start()
    }

    /** Probe: can we fetch the first [endExclusive] bytes from the gateway? */
    fun gatewayRangeOk(cid: String, endExclusive: Long = 1_048_576L): Boolean {
        if (!isReady()) return false
        return try {
            val url = java.net.URL(gatewayUrl(cid))
            val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 30_000
                readTimeout = 60_000
                // Range ends are inclusive, so the default 1,048,576 becomes bytes=0-1048575.
                setRequestProperty("Range", "bytes=0-${endExclusive - 1}")
                requestMethod = "GET"
            }
            val code = conn.responseCode
            conn.disconnect()
            // A 200 is accepted as well, because a server may ignore Range and send the whole
            // body; only the status is checked and the body is never read.
            code == 206 || code == 200
        } catch (e: Exception) {
            Log.w(TAG, "gatewayRangeOk: ${e.message}")
            false
        }
    }

    /**
     * Block the caller until Kubo is ready or [timeoutMs] elapses.
     */
    fun awaitReady(timeoutMs: Long): Boolean {
        if (isReady()) return true
        // Polls every 200 ms. A timeout of 0 or less skips the loop and returns the current state,
        // and an interrupt ends the wait early with the state at that moment.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (isReady()) return true
            try {
                Thread.sleep(200)
            } catch (_: InterruptedException) {
                return isReady()
            }
        }
        return isReady()
    }

    /**
     * Passes the application context so the service start is not tied to the caller's activity.
     */
    fun startService(context: Context) {
        val app = context.applicationContext
        IpfsNodeService.start(app)
    }

    /**
     * Start the node if needed, then wait until ready or timeout.
     */
    fun ensureStartedAndReady(context: Context, timeoutMs: Long = 90_000L): Boolean {
        // Returns at once when already ready; otherwise it requests a service start even if one is
        // running, and the result depends only on the polled flag.
        if (isReady()) return true
        startService(context)
        return awaitReady(timeoutMs)
    }

    /**
     * Uses form-style encoding, so a space becomes + and a slash becomes %2F.
     */
    private fun enc(s: String): String =
        java.net.URLEncoder.encode(s, StandardCharsets.UTF_8.name())

    /**
     * POST to Kubo HTTP API. Returns response body when [readBody] is true; always closes the stream.
     */
    private fun apiPost(pathAndQuery: String, readBody: Boolean, timeoutMs: Int): String? {
        val url = java.net.URL("${apiBaseUrl()}/api/v0/$pathAndQuery")
        val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = timeoutMs
            doInput = true
        }
        // Reading responseCode sends the empty POST. A 2xx reply is read from inputStream and any
        // other from errorStream, so the error text can go into the exception.
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val body = if (readBody && stream != null) {
            java.io.BufferedReader(java.io.InputStreamReader(stream, StandardCharsets.UTF_8)).use { it.readText() }
        } else {
            stream?.close()
            null
        }
        conn.disconnect()
        // The exception message carries at most the first 200 characters of the body, or null when
        // readBody was false.
        if (code !in 200..299) {
            throw IllegalStateException("ipfs API $pathAndQuery → HTTP $code ${body?.take(200)}")
        }
        return body
    }

    fun repoPath(context: Context): File =
        File(context.applicationContext.filesDir, "ipfs_repo")

    /**
     * Resolve bundled `libkubo_daemon.so` in nativeLibraryDir, or extract directly
     * from the APK zip at `lib/<ABI>/libkubo_daemon.so` to a private files dir.
     */
    fun daemonBinary(context: Context): File? {
        val app = context.applicationContext

        // 1. Fast path: nativeLibraryDir has it
        val nativeLibDir = app.applicationInfo.nativeLibraryDir
        val fromNative = nativeLibDir?.let { dir ->
            File(dir, "libkubo_daemon.so")
        }
        // setExecutable can fail in this directory; if the file still cannot execute, control
        // falls through to extraction.
        if (fromNative?.isFile == true) {
            if (!fromNative.canExecute()) fromNative.setExecutable(true)
            if (fromNative.canExecute()) {
                return fromNative
            }
        }

        // 2. Fallback: extract from the APK
        return extractDaemonFromApk(app)
    }

    private fun extractDaemonFromApk(context: Context): File? {
        val abis = Build.SUPPORTED_ABIS
        val dir = File(context.filesDir, "ipfs_bin")
        dir.mkdirs()
        val out = File(dir, "kubo")
        val ver = File(dir, "kubo.ver")
        // Cache and reuse by versionCode so APK updates replace the daemon.
        val versionCode = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()
        }.getOrDefault("0")
        // The cached copy is reused only if it exists, is executable and its stored version
        // matches; a failed version lookup compares against "0".
        if (out.isFile && out.canExecute() &&
            ver.isFile && ver.readText() == versionCode
        ) {
            return out
        }
        val apkPath = context.applicationInfo.sourceDir
        if (apkPath == null) return null
        return try {
            java.util.zip.ZipFile(apkPath).use { zip ->
                for (abi in abis) {
                    val entryName = "lib/$abi/libkubo_daemon.so"
                    val entry = zip.getEntry(entryName) ?: continue
                    zip.getInputStream(entry).use { input ->
                        out.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                    // The version mark is written only after the copy and chmod succeed, so a copy
                    // that throws leaves no new mark.
                    out.setExecutable(true, false)
                    ver.writeText(versionCode)
                    Log.i(TAG, "Extracted Kubo daemon for $abi → ${out.absolutePath} (${out.length()} bytes)")
                    return out
                }
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "extractDaemonFromApk failed", e)
            null
        }
    }

    /** One-shot latch for awaiting readiness. */
    fun newReadyLatch(): CountDownLatch = CountDownLatch(1)

    /**
     * Returns false on timeout; an InterruptedException reaches the caller.
     */
    fun awaitLatch(latch: CountDownLatch, timeoutMs: Long): Boolean =
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)

    fun apiBaseUrl(): String = "http://127.0.0.1:$API_PORT"

    fun gatewayBaseUrl(): String = "http://127.0.0.1:$GATEWAY_PORT"
}
