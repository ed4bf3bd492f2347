/*
 * Keeps acknowledgement flags as "1" values inside one JSON object stored under a single
 * preferences string; each hasAck parses the whole object, and each setAck reads, changes and
 * rewrites it in full.
 */
package com.sellavik.client

import android.content.Context
import org.json.JSONObject

/**
 * Ownership acknowledgements; stored as a JSON map in relay-local-storage.
 */
object FlashbackOwnership {
    private const val PREFS = "relay-local-storage"
    private const val KEY_JSON = "json"
    const val WELCOME_KEY = "flashback.ownershipAck.v1"
    const val MOVIE_PREFIX = "flashback.movieOwn.v1."

    fun movieKey(slug: String): String = "$MOVIE_PREFIX$slug"

    fun hasAck(context: Context, key: String): Boolean =
        readMap(context)[key] == "1"

    fun setAck(context: Context, key: String) {
        val map = readMap(context).toMutableMap()
        map[key] = "1"
        // A movie acknowledgement also sets the welcome key, so hasAck on WELCOME_KEY turns true
        // after any movie ack.
        if (key.startsWith(MOVIE_PREFIX)) map[WELCOME_KEY] = "1"
        writeMap(context, map)
    }

    private fun readMap(context: Context): Map<String, String> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_JSON, "{}") ?: "{}"
        return try {
            val o = JSONObject(raw)
            buildMap {
                for (k in o.keys()) put(k, o.optString(k))
            }
        } catch (e: Exception) {
            // Unparseable stored JSON reads as no acknowledgements, and the next setAck replaces
            // it with just the new keys.
            emptyMap()
        }
    }

    private fun writeMap(context: Context, map: Map<String, String>) {
        val o = JSONObject()
        for ((k, v) in map) o.put(k, v)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_JSON, o.toString())
            .apply()
    }
}
