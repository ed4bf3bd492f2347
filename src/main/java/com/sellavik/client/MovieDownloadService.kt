/*
 * Downloads a movie from a URL on a worker thread while the service runs in the foreground. Data
 * streams into a ".part" file, which is renamed into place and marked with a ".done" sibling once
 * complete. A shared map of open connections and a shared cancel flag let cancelAll, or an
 * ACTION_CANCEL_ALL start command, stop every transfer at once. The read loop checks that flag
 * between chunks. Each download is bracketed by IpfsNetworkState.beginDownload and endDownload,
 * and a finishing download stops the service only when that count is zero.
 */
package com.sellavik.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.StatFs
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/** Foreground service that saves movies to local storage. */
class MovieDownloadService : android.app.Service() {

  companion object {
    const val EXTRA_URL = "url"
    const val ACTION_CANCEL_ALL = "com.sellavik.client.download.CANCEL_ALL"
    private const val CHANNEL_ID = "relay-movie-download"
    private const val NOTIF_ID = 71
    private const val FAILED_NOTIF_ID = 76

    /**
     * Kept in the companion, keyed by URL, so the cancel command can disconnect transfers opened
     * by any worker thread.
     */
    private val activeConnections = ConcurrentHashMap<String, HttpURLConnection>()
    /**
     * Cleared by every new download request, so a start after a cancel lets transfers that are
     * still running keep reading.
     */
    private val cancelAllRequested = AtomicBoolean(false)

    fun cancelAll(context: Context) {
      // The flag is set before the intent is sent, so worker threads see the cancel even before
      // the service handles the command.
      cancelAllRequested.set(true)
      context.startService(Intent(context, MovieDownloadService::class.java).setAction(ACTION_CANCEL_ALL))
    }

    fun freeBytes(context: Context): Long {
      // Falls back to internal storage when getExternalFilesDir returns null.
      val dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES) ?: context.filesDir
      return try {
        StatFs(dir.absolutePath).availableBytes
      } catch (_: Exception) {
        // An unreadable directory is reported as zero free bytes.
        0L
      }
    }

    fun fileFor(context: Context, url: String): File {
      // The first 20 hex characters of the URL's SHA-256 are used, so the same URL always maps to
      // the same file and a new download replaces the old one.
      val id = MessageDigest.getInstance("SHA-256")
        .digest(url.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
        .take(20)
      // Matches anywhere in the URL, with ".mp4" checked first; for example, "a.webm?x=.mp4"
      // yields ".mp4".
      val ext = when {
        url.contains(".mp4", true) -> ".mp4"
        url.contains(".webm", true) -> ".webm"
        else -> ".mkv"
      }
      val dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES) ?: context.filesDir
      return File(dir, "relay-$id$ext")
    }

    /** HEAD request for the server-reported content length; null if unknown or on error. */
    fun probeLength(url: String): Long? {
      return try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
          requestMethod = "HEAD"
          instanceFollowRedirects = true
          connectTimeout = 20000
          readTimeout = 20000
        }
        val len = conn.contentLengthLong
        conn.disconnect()
        // HttpURLConnection gives -1 when no length is sent; zero is also treated as unknown.
        if (len > 0) len else null
      } catch (_: Exception) {
        null
      }
    }

    /** An ongoing notification whose tap opens the Downloads screen; the IPFS node service shares it. */
    internal fun seedingNotification(context: Context, channelId: String, requestCode: Int, title: String, text: String, icon: Int): Notification {
      val open = Intent(context, MainActivity::class.java).apply {
        action = "com.sellavik.client.ipfs.OPEN_SEEDING"
        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        putExtra("open_seeding", true)
      }
      // The request code keeps callers' PendingIntents apart; FLAG_UPDATE_CURRENT refreshes the
      // extras of an existing one with the same code.
      val pi = PendingIntent.getActivity(context, requestCode, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      val builder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        Notification.Builder(context, channelId)
      } else {
        @Suppress("DEPRECATION") Notification.Builder(context)
      }
      return builder
        .setContentTitle(title)
        .setContentText(text)
        .setSmallIcon(icon)
        .setContentIntent(pi)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .build()
    }

    fun savedMovies(context: Context): List<File> {
      val dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES) ?: return emptyList()
      // Leaves out in-progress ".part" files and ".done" markers, so only finished movie files are
      // listed.
      return dir.listFiles()?.filter { it.isFile && it.name.startsWith("relay-") && !it.name.endsWith(".part") && !it.name.endsWith(".done") } ?: emptyList()
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_CANCEL_ALL) {
      cancelAllRequested.set(true)
      // Disconnecting makes any blocked read throw, which sends those threads into their catch
      // block, where they delete their partial file.
      activeConnections.values.forEach { conn -> try { conn.disconnect() } catch (_: Exception) {} }
      activeConnections.clear()
      stopForeground(STOP_FOREGROUND_REMOVE)
      IpfsNetworkState.reconcile(this)
      stopSelf()
      return START_NOT_STICKY
    }
    val url = intent?.getStringExtra(EXTRA_URL)?.trim().orEmpty()
    // A missing or blank URL ends the service before it goes to the foreground.
    if (url.isEmpty()) { stopSelf(); return START_NOT_STICKY }
    cancelAllRequested.set(false)
    ensureChannel()
    startForeground(NOTIF_ID, buildNotification("Saving movie…"))
    // The count is raised on the calling thread before the worker starts; the worker's finally
    // block lowers it again.
    IpfsNetworkState.beginDownload()
    IpfsNetworkState.reconcile(this)
    Thread {
      try {
        val out = fileFor(this, url)
        val partFile = File(out.path + ".part")
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
          connectTimeout = 30000
          readTimeout = 60000
          instanceFollowRedirects = true
        }
        activeConnections[url] = conn
        // A cancel that arrived before the connection was registered skips reading entirely.
        if (cancelAllRequested.get()) {
          conn.disconnect()
        } else {
          conn.inputStream.use { input ->
          FileOutputStream(partFile).use { fos ->
            val buf = ByteArray(65536)
            // The flag is checked once per 64 KiB chunk; a read that is waiting on the network
            // ends only through the disconnect in the cancel path.
            while (!cancelAllRequested.get()) {
              val n = input.read(buf)
              if (n < 0) break
              fos.write(buf, 0, n)
            }
          }
        }
        conn.disconnect()
        activeConnections.remove(url)
        if (cancelAllRequested.get()) {
          partFile.delete()
        } else {
          // Any earlier copy for this URL is removed before the finished part takes its name; the
          // ".done" marker is written last.
          if (out.exists()) out.delete()
          partFile.renameTo(out)
          File(out.path + ".done").writeText("1")
        }
        }
      } catch (e: Exception) {
        // A cancel's disconnect also lands here: either way the partial file goes, and a failure
        // that was no cancel is told in a notice of its own.
        File(fileFor(this, url).path + ".part").delete()
        // Uses its own ID, so the failure notice remains after the progress notice is removed;
        // each new failure replaces the previous notice.
        if (!cancelAllRequested.get()) {
          getSystemService(NotificationManager::class.java).notify(FAILED_NOTIF_ID, NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Flashback download failed").setContentText(e.message ?: e.toString())
            .setSmallIcon(android.R.drawable.stat_notify_error).setAutoCancel(true).build())
        }
      } finally {
        activeConnections.remove(url)
        IpfsNetworkState.endDownload()
        IpfsNetworkState.reconcile(this)
        // The last download to finish stops the service; otherwise the progress text switches to
        // the plural form.
        if (IpfsNetworkState.activeDownloadCount() == 0) {
          stopForeground(STOP_FOREGROUND_REMOVE)
          stopSelf()
        } else {
          getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification("Saving movies…"))
        }
      }
    }.start()
    return START_NOT_STICKY
  }

  private fun ensureChannel() {
    // Channels exist only from API 26; creating one again with the same ID keeps the existing
    // channel.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
    val nm = getSystemService(NotificationManager::class.java)
    nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Movie downloads", NotificationManager.IMPORTANCE_LOW))
  }

  /**
   * Reuses seedingNotification, so tapping the progress notice opens the Downloads screen, with
   * NOTIF_ID as the request code.
   */
  private fun buildNotification(text: String): Notification =
    seedingNotification(this, CHANNEL_ID, NOTIF_ID, "Flashback download", text, android.R.drawable.stat_sys_download)
}
