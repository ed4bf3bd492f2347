/*
 * Keeps the Relay client's settings in a private SharedPreferences file: a newline-joined list of
 * server origins, the active origin, a skip-affirmations flag and a reload interval in hours.
 * Reads fall back to defaults, so callers always get a server list and an active origin. Adding a
 * server saves it to the list and makes it active in one edit.
 */
package com.sellavik.client

import android.content.Context
import android.content.SharedPreferences

/** Persistent client settings: the set of Relay origins (server tabs) + hook policy. */
class RelayClientPrefs(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("relay-client-shell", Context.MODE_PRIVATE)

    fun servers(): List<String> {
        val raw = prefs.getString(KEY_SERVERS, null)
        if (raw.isNullOrBlank()) return listOf(DEFAULT_ORIGIN)
        // Blank lines and surrounding whitespace are dropped. If nothing is left, the default
        // origin is returned, so the list is never empty and `first()` in `activeOrigin` cannot
        // throw.
        return raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf(DEFAULT_ORIGIN) }
    }

    fun addServer(url: String) {
        val normalized = url.trim().trimEnd('/')
        if (normalized.isEmpty()) return
        val next = (servers() + normalized).distinct()
        prefs.edit()
            .putString(KEY_SERVERS, next.joinToString("\n"))
            .putString(KEY_ACTIVE, normalized)
            .apply()
    }

    fun activeOrigin(): String {
        val active = prefs.getString(KEY_ACTIVE, null)?.trim()
        return active?.takeIf { it.isNotEmpty() } ?: servers().first()
    }

    fun setActive(url: String) {
        prefs.edit().putString(KEY_ACTIVE, url.trim().trimEnd('/')).apply()
    }

    var skipAffirmations: Boolean
        get() = prefs.getBoolean(KEY_SKIP, false)
        set(value) = prefs.edit().putBoolean(KEY_SKIP, value).apply()

    var reloadHours: Int
        get() = prefs.getInt(KEY_HOURS, 24).coerceIn(1, 336)
        set(value) = prefs.edit().putInt(KEY_HOURS, value.coerceIn(1, 336)).apply()

    companion object {
        const val DEFAULT_ORIGIN = "https://relay-origin.example"
        private const val KEY_SERVERS = "servers"
        private const val KEY_ACTIVE = "active"
        private const val KEY_SKIP = "skipAffirmations"
        private const val KEY_HOURS = "reloadHours"
    }
}
