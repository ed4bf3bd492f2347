/*
 * Bulk operations over every entry in IpfsOfflineStore: each changes the stored seeding flag or
 * entry list and calls IpfsSession once per cid. Errors from each per-cid call are caught, so one
 * failing cid does not stop the rest. Each function finishes with IpfsNetworkState.reconcile on
 * its normal return paths.
 */
package com.sellavik.client

import android.content.Context

/**
 * Bulk actions over the kept offline entries: seeding on/off, removal and download cancellation.
 */
object IpfsSeedingActions {

    fun disableAllSeeding(context: Context) {
        val app = context.applicationContext
        val store = IpfsOfflineStore(app)
        // The flag is cleared before any session work, so it reads false even if the unpinning
        // below fails.
        store.setSeedingEnabled(false)
        val entries = store.all()
        if (entries.isNotEmpty()) {
            // The loop runs regardless of this call's return value.
            IpfsSession.ensureStartedAndReady(app, timeoutMs = 60_000L)
            for (e in entries) {
                try {
                    IpfsSession.pinRm(e.cid)
                } catch (_: Exception) {
                    // best-effort
                }
            }
            try {
                IpfsSession.repoGc()
            } catch (_: Exception) {
                // best-effort
            }
        }
        IpfsNetworkState.reconcile(app)
    }

    fun enableAllSeeding(context: Context) {
        val app = context.applicationContext
        val store = IpfsOfflineStore(app)
        // The flag is set to true before the readiness check, so it stays on even when the session
        // is not ready within 120 seconds and the method returns early.
        store.setSeedingEnabled(true)
        val entries = store.all()
        if (entries.isEmpty()) {
            IpfsNetworkState.reconcile(app)
            return
        }
        if (!IpfsSession.ensureStartedAndReady(app, timeoutMs = 120_000L)) {
            IpfsNetworkState.reconcile(app)
            return
        }
        for (e in entries) {
            try {
                // endPinJob sits in finally so every beginPinJob is matched even when
                // ensureFetching or pinAdd throws.
                IpfsNetworkState.beginPinJob()
                IpfsSession.ensureFetching(e.cid)
                IpfsSession.pinAdd(e.cid)
            } catch (_: Exception) {
                // best-effort
            } finally {
                IpfsNetworkState.endPinJob()
            }
        }
        IpfsNetworkState.reconcile(app)
    }

    fun removeAllOffline(context: Context) {
        val app = context.applicationContext
        val store = IpfsOfflineStore(app)
        val entries = store.all()
        // The session is only checked with isReady, never started, so when it is not ready no
        // pinRm or repoGc is attempted.
        if (entries.isNotEmpty() && IpfsSession.isReady()) {
            for (e in entries) {
                try {
                    IpfsSession.pinRm(e.cid)
                } catch (_: Exception) {
                    // best-effort
                }
            }
            try {
                IpfsSession.repoGc()
            } catch (_: Exception) {
                // best-effort
            }
        }
        // The list is cleared and the flag reset to true whether or not the unpinning above ran.
        store.clearAll()
        store.setSeedingEnabled(true)
        IpfsNetworkState.reconcile(app)
    }

    fun cancelAllDownloads(context: Context) {
        MovieDownloadService.cancelAll(context.applicationContext)
        IpfsNetworkState.reconcile(context.applicationContext)
    }
}
