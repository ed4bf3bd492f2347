package com.sellavik.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Foreground service that runs the embedded Kubo daemon while IPFS work needs it. */
class IpfsNodeService : android.app.Service() {

  companion object {
    private const val TAG = "IpfsNodeService"
    private const val CHANNEL_ID = "flashback-ipfs-node"
    private const val NOTIF_ID = 72
    private const val READY_TIMEOUT_MS = 120_000L

    /** The running instance, so refreshNotification never starts the service by itself. */
    @Volatile private var running: IpfsNodeService? = null

    fun start(context: Context) {
      val intent = Intent(context, IpfsNodeService::class.java)
      // Android O and later require startForegroundService for a service that goes foreground.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, IpfsNodeService::class.java))
    }

    fun refreshNotification(context: Context) {
      val service = running ?: return
      service.getSystemService(NotificationManager::class.java).notify(NOTIF_ID, service.buildNotification())
    }
  }

  @Volatile private var worker: Thread? = null
  @Volatile private var process: Process? = null
  @Volatile private var destroyed = false

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    running = this
    ensureChannel()
    startForeground(NOTIF_ID, buildNotification())
    // Repeated starts (reconcile calls start often) share the one daemon.
    if (worker == null) worker = Thread({ runDaemon() }, "ipfs-daemon").also { it.start() }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    destroyed = true
    if (running === this) running = null
    // Killing the daemon ends the worker, which then marks the session stopped or failed.
    process?.destroy()
    super.onDestroy()
  }

  private fun runDaemon() {
    IpfsSession.markStarting()
    val bin = IpfsSession.daemonBinary(this)
    val repo = IpfsSession.repoPath(this).apply { mkdirs() }
    val lastLines = ArrayDeque<String>()
    var cameUp = false
    try {
      if (bin == null) throw IllegalStateException("Kubo daemon binary not found (libkubo_daemon.so)")
      fun command(vararg args: String) = ProcessBuilder(bin.absolutePath, *args).redirectErrorStream(true)
        .also { it.environment()["IPFS_PATH"] = repo.absolutePath }
      // Short commands: a non-zero exit throws with its last output lines.
      fun runOnce(vararg args: String) {
        val p = command(*args).start()
        val out = p.inputStream.bufferedReader().use { it.readText() }.trim()
        if (p.waitFor() != 0) throw IllegalStateException(out.lines().takeLast(3).joinToString("\n").ifBlank { "${args[0]} failed" })
      }
      // A repo without its config file has never been initialised.
      if (!File(repo, "config").isFile) runOnce("init")
      runOnce("config", "Addresses.API", "/ip4/127.0.0.1/tcp/${IpfsSession.API_PORT}")
      runOnce("config", "Addresses.Gateway", "/ip4/127.0.0.1/tcp/${IpfsSession.GATEWAY_PORT}")
      val p = command("daemon").start()
      process = p
      // Stopped while init/config ran: onDestroy found no daemon to kill.
      if (destroyed) p.destroy()
      val latch = IpfsSession.newReadyLatch()
      Thread({
        try {
          p.inputStream.bufferedReader().forEachLine { line ->
            synchronized(lastLines) { lastLines.addLast(line); if (lastLines.size > 3) lastLines.removeFirst() }
            if (line.contains("Daemon is ready")) { cameUp = true; latch.countDown() }
          }
        } catch (_: Exception) {
        }
        // End of output means the daemon exited, so the wait below need not run out.
        latch.countDown()
      }, "ipfs-daemon-out").start()
      if (IpfsSession.awaitLatch(latch, READY_TIMEOUT_MS) && cameUp) {
        IpfsSession.markReady(readNodeId())
        IpfsSession.maybeGcIfOverBudget(this)
      }
      if (!cameUp) p.destroy()
      p.waitFor()
    } catch (e: Exception) {
      Log.w(TAG, "daemon: ${e.message}")
      synchronized(lastLines) { lastLines.addLast(e.message ?: e.toString()) }
    } finally {
      process?.destroy()
      if (cameUp) IpfsSession.markStopped()
      else IpfsSession.markFailed(synchronized(lastLines) { lastLines.joinToString("\n") }.ifBlank { "Kubo daemon exited before it was ready" })
      worker = null
      // A daemon that exited by itself leaves nothing for the service to do.
      if (!destroyed) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
      }
    }
  }

  private fun readNodeId(): String {
    val conn = URL("${IpfsSession.apiBaseUrl()}/api/v0/id").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.connectTimeout = 15_000
    conn.readTimeout = 15_000
    return try {
      JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optString("ID")
    } finally {
      conn.disconnect()
    }
  }

  private fun ensureChannel() {
    // Notification channels exist only on API 26 and above.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
    val nm = getSystemService(NotificationManager::class.java)
    nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "IPFS node", NotificationManager.IMPORTANCE_LOW))
  }

  private fun buildNotification(): Notification = MovieDownloadService.seedingNotification(
    this, CHANNEL_ID, NOTIF_ID, "Flashback IPFS node", IpfsNetworkState.notificationText(this), android.R.drawable.stat_sys_upload,
  )
}
