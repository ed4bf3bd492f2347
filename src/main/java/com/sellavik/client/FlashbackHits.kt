package com.sellavik.client

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

/**
 * Flashback hit reporting. On first acknowledge it POSTs `{kind,path}` JSON to
 * `<origin>/api/hits`.
 *
 * Events:
 *  - site_view  - a title key is acknowledged while the global `flashback.ownershipAck.v1`
 *                 key was not yet set, or the global key itself is acknowledged for the first time
 *  - movie_view - first acknowledge of a title's `flashback.movieOwn.v1.<slug>` key
 */
object FlashbackHits {

    const val KIND_SITE = "site_view"
    const val KIND_MOVIE = "movie_view"

    data class Hit(val kind: String, val path: String? = null)

    /**
     * Pure policy: given the storage key of the thing just acknowledged and whether it had been
     * acknowledged before, which hits to report. Per-title keys report site_view when the global
     * ack was absent + movie_view when this title wasn't acked yet; the global welcome key
     * reports site_view. Anything else reports nothing.
     *
     * [hadWelcome] - was the global `flashback.ownershipAck.v1` ack present before this
     * acknowledge. [slugHint] skips the key parse when the caller already has the slug.
     */
    fun hitsToReport(
        storageKey: String,
        already: Boolean,
        hadWelcome: Boolean,
        slugHint: String? = null,
    ): List<Hit> {
        val isTitleKey = storageKey.startsWith(FlashbackOwnership.MOVIE_PREFIX)
        val isGlobalKey = storageKey == FlashbackOwnership.WELCOME_KEY
        val out = ArrayList<Hit>(2)
        if (isTitleKey && !hadWelcome) {
            out.add(Hit(KIND_SITE, null))
        }
        if (!already) {
            when {
                isTitleKey -> {
                    val slug = slugHint ?: slugFromKey(storageKey)
                    val p = moviePath(slug)
                    if (p.isNotEmpty()) {
                        out.add(Hit(KIND_MOVIE, p)) // first acknowledge of this title
                    }
                }
                isGlobalKey -> out.add(Hit(KIND_SITE, null)) // global welcome key
            }
        }
        return out
    }

    /** `flashback.movieOwn.v1.<slug>` -> `<slug>`, "" for any other key. */
    fun slugFromKey(storageKey: String): String =
        if (storageKey.startsWith(FlashbackOwnership.MOVIE_PREFIX)) {
            storageKey.removePrefix(FlashbackOwnership.MOVIE_PREFIX)
        } else {
            ""
        }

    /** movie_view path for [slug] (`"/<slug>"`), "" for blank. */
    fun moviePath(slug: String): String {
        val s = slug.trim().trimStart()
        return if (s.isEmpty()) "" else "/$s"
    }

    /** The `{kind,path}` JSON body; `path` is left out when blank. */
    fun payloadJson(hit: Hit): String {
        val k = jsonEscape(hit.kind)
        val p = hit.path
        return if (p.isNullOrBlank()) {
            "{\"kind\":\"$k\"}"
        } else {
            "{\"kind\":\"$k\",\"path\":\"${jsonEscape(p)}\"}"
        }
    }

    /** Escapes backslashes, quotes and control characters. */
    fun jsonEscape(s: String): String {
        val sb = StringBuilder(s.length + 8)
        for (ch in s) {
            when {
                ch == '\\' -> sb.append("\\\\")
                ch == '"' -> sb.append("\\\"")
                ch == '\n' -> sb.append("\\n")
                ch == '\r' -> sb.append("\\r")
                ch == '\t' -> sb.append("\\t")
                ch.code < 0x20 -> sb.append("\\u").append(String.format("%04x", ch.code))
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    /**
     * Persist the ack via [FlashbackOwnership.setAck], then (off the main thread) report the
     * hit(s) [hitsToReport] prescribes. Fire-and-forget: never awaited by the UI, never retried.
     */
    fun acknowledge(context: Context, origin: String, storageKey: String, slugHint: String? = null) {
        val alreadyAcked = FlashbackOwnership.hasAck(context, storageKey)
        val hadGlobal = FlashbackOwnership.hasAck(context, FlashbackOwnership.WELCOME_KEY)
        FlashbackOwnership.setAck(context, storageKey)
        val hits = hitsToReport(storageKey, alreadyAcked, hadGlobal, slugHint)
        if (hits.isEmpty()) return
        postAsync(origin, hits)
    }

    /** Convenience: acknowledge a title's ownership key (movie_view on first). */
    fun acknowledgeTitle(context: Context, origin: String, slug: String) {
        acknowledge(context, origin, FlashbackOwnership.movieKey(slug), slug)
    }

    /** Convenience: acknowledge the global welcome key (site_view on first). */
    fun acknowledgeWelcome(context: Context, origin: String) {
        acknowledge(context, origin, FlashbackOwnership.WELCOME_KEY, null)
    }

    internal fun hitsUrl(origin: String): String = origin.trim().trimEnd() + "/api/hits"

    /** Posts each hit on a background thread; failures are ignored. */
    private fun postAsync(origin: String, hits: List<Hit>) {
        val url = hitsUrl(origin)
        Thread {
            for (hit in hits) {
                try {
                    postOne(url, hit)
                } catch (e: Exception) {
                }
            }
        }.start()
    }

    private fun postOne(url: String, hit: Hit) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.instanceFollowRedirects = true
        try {
            conn.outputStream.use { it.write(payloadJson(hit).toByteArray(Charsets.UTF_8)) }
            // Complete the request; the response body is not needed.
            try {
                conn.inputStream?.close()
            } catch (e: Exception) {
                try {
                    conn.errorStream?.close()
                } catch (e2: Exception) {
                }
            }
        } finally {
            conn.disconnect()
        }
    }

}
