/*
 * Persists offline entries as one JSON array string under a single shared-preferences key, next to
 * a boolean seeding flag. No list is cached in memory: every query and change starts from all(),
 * which parses the stored text afresh. keep and remove build a new list from that result and hand
 * it to write(), which replaces the whole stored array. Each cid is trimmed before use, and a
 * blank cid is ignored by every method that takes one.
 */
package com.sellavik.client

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Entries kept for offline use, stored as a JSON array in shared preferences.
 */
class IpfsOfflineStore(context: Context) {

    /**
     * keptAtMs comes from the clock at the time keep is called, and bytesHint is stored as given
     * with 0 when absent.
     */
    data class Entry(
        val cid: String,
        val title: String,
        val slug: String,
        val keptAtMs: Long,
        val bytesHint: Long = 0L,
    )

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Whether seeding is enabled; defaults to true. */
    fun seedingEnabled(): Boolean =
        prefs.getBoolean(KEY_SEEDING_ENABLED, true)

    fun setSeedingEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SEEDING_ENABLED, enabled).apply()
    }

    /**
     * A blank or whitespace-only cid returns false without reading storage, and any other cid
     * parses the full stored list on each call.
     */
    fun isKept(cid: String): Boolean {
        val key = cid.trim()
        if (key.isEmpty()) return false
        return all().any { it.cid == key }
    }

    /**
     * Fields missing from the stored text fall back to the opt* defaults: an empty string for text
     * and 0 for numbers. Slots that are not objects, or whose trimmed cid is blank, are skipped.
     */
    fun all(): List<Entry> {
        val raw = prefs.getString(KEY, "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val cid = o.optString("cid").trim()
                    if (cid.isEmpty()) continue
                    add(
                        Entry(
                            cid = cid,
                            title = o.optString("title"),
                            slug = o.optString("slug"),
                            keptAtMs = o.optLong("keptAtMs"),
                            bytesHint = o.optLong("bytesHint"),
                        ),
                    )
                }
            }
        } catch (_: Exception) {
            // Any parse failure yields an empty list instead of throwing, so a later keep or
            // remove rewrites the stored text with only the entries it adds.
            emptyList()
        }
    }

    /**
     * Stored [A, B] with keep(" B ", …) trims the key to "B", filters to [A], then inserts at 0 to
     * give [B, A] with a fresh timestamp, so a cid appears once, most recently kept first.
     */
    fun keep(cid: String, title: String, slug: String, bytesHint: Long = 0L) {
        val key = cid.trim()
        if (key.isEmpty()) return
        val next = all().filter { it.cid != key }.toMutableList()
        next.add(
            0,
            Entry(
                cid = key,
                title = title,
                slug = slug,
                keptAtMs = System.currentTimeMillis(),
                bytesHint = bytesHint,
            ),
        )
        write(next)
    }

    fun remove(cid: String) {
        val key = cid.trim()
        if (key.isEmpty()) return
        write(all().filter { it.cid != key })
    }

    fun clearAll() {
        write(emptyList())
    }

    private fun write(entries: List<Entry>) {
        val arr = JSONArray()
        for (e in entries) {
            arr.put(
                JSONObject()
                    .put("cid", e.cid)
                    .put("title", e.title)
                    .put("slug", e.slug)
                    .put("keptAtMs", e.keptAtMs)
                    .put("bytesHint", e.bytesHint)
            )
        }
        // apply() updates the in-memory preferences at once and saves to disk later, so an all()
        // right after a write already sees the new list.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    companion object {
        private const val PREFS = "flashback_ipfs_offline"
        private const val KEY = "kept"
        private const val KEY_SEEDING_ENABLED = "seeding_enabled"
    }
}
