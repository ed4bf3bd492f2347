/*
 * Shared counters for downloads and pin jobs, plus a playback flag, decide whether IpfsNodeService
 * runs and what its notification says. Callers pair each begin with an end and then call
 * reconcile, which either starts the service and refreshes its notification or stops it, based on
 * shouldKeepAlive. Changing a counter does not touch the service by itself. seededCount reads the
 * offline store on every call.
 */
package com.sellavik.client

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Tracks concurrent IPFS work (download + seeding) so the foreground service can stay alive
 * only while we are actually moving or serving blocks.
 */
object IpfsNetworkState {
    private val activeDownloads = AtomicInteger(0)
    private val activePinJobs = AtomicInteger(0)

    /** Keeps the node service alive while set. */
    private val playbackHold = AtomicBoolean(false)

    fun beginDownload() {
        activeDownloads.incrementAndGet()
    }

    fun endDownload() {
        // Clamped at zero, so an extra end cannot push the count negative. A begin with no
        // matching end leaves the count above zero and keeps the service alive.
        activeDownloads.updateAndGet { value -> if (value > 0) value - 1 else 0 }
    }

    fun activeDownloadCount(): Int = activeDownloads.get()

    fun beginPinJob() {
        activePinJobs.incrementAndGet()
    }

    fun endPinJob() {
        activePinJobs.updateAndGet { value -> if (value > 0) value - 1 else 0 }
    }

    fun activePinJobCount(): Int = activePinJobs.get()

    fun setPlaybackHold(hold: Boolean) {
        playbackHold.set(hold)
    }

    fun playbackHold(): Boolean = playbackHold.get()

    fun isDownloading(): Boolean =
        activeDownloads.get() > 0 || activePinJobs.get() > 0

    /**
     * Returns 0 whenever seeding is disabled, even if titles are stored. A new store is built on
     * each call.
     */
    fun seededCount(context: Context): Int {
        val appContext = context.applicationContext
        val store = IpfsOfflineStore(appContext)
        if (!store.seedingEnabled()) return 0
        return store.all().size
    }

    /** True when there is IPFS network status to show. */
    fun shouldNotify(context: Context): Boolean =
        seededCount(context) > 0 || isDownloading()

    /** Foreground service should be running. */
    fun shouldKeepAlive(context: Context): Boolean =
        shouldNotify(context) || playbackHold.get()

    /**
     * For example, 1 seeded title and no work gives "Seeding 1 offline title", and 3 seeded titles
     * plus a pin job gives "Seeding 3 · downloading…".
     */
    fun notificationText(context: Context): String {
        val seeded = seededCount(context)
        val downloading = isDownloading()
        return when {
            seeded > 0 && downloading -> "Seeding $seeded · downloading…"
            seeded > 0 -> "Seeding $seeded offline title${if (seeded == 1) "" else "s"}"
            downloading -> "Downloading…"
            else -> "Idle"
        }
    }

    /**
     * The notification is refreshed right after start so its text matches the current counts. With
     * only the playback hold set, the service stays up and the text reads "Idle".
     */
    fun reconcile(context: Context) {
        val appContext = context.applicationContext
        if (shouldKeepAlive(appContext)) {
            IpfsNodeService.start(appContext)
            IpfsNodeService.refreshNotification(appContext)
        } else {
            IpfsNodeService.stop(appContext)
        }
    }
}
