/*
 * Stores Flashback chat settings and notifier state in one private SharedPreferences file, always
 * reached through the application context. Setters normalize or clamp values before writing, and
 * some getters clamp again on read. The notifier state is a last alert time plus a digest of
 * per-channel counts, kept as a compact string that encodeDigestCounts and decodeDigestCounts turn
 * into and back from a map.
 */
package com.sellavik.client

import android.content.Context
import android.content.SharedPreferences

/** Persisted Flashback chat preferences. */
object FlashbackChatPrefs {
    private const val PREFS = "flashback-chat"
    private const val KEY_NICK = "nick"
    private const val KEY_CHANNELS = "notifyChannels"
    private const val KEY_BG = "listenWhileBackground"
    private const val KEY_QUIET = "quietMinutes"
    private const val KEY_LAST_ALERT = "lastAlertMs"
    private const val KEY_DIGEST_JSON = "digestJson"
    const val DEFAULT_QUIET_MINUTES = 10
    private const val SEP = "\n"

    fun nick(context: Context): String =
        prefs(context).getString(KEY_NICK, "")?.trim().orEmpty()

    fun setNick(context: Context, nick: String) {
        // The nick is stored trimmed and capped at 24 characters; nick() trims again on read and
        // yields an empty string when it is unset.
        prefs(context).edit().putString(KEY_NICK, nick.trim().take(24)).apply()
    }

    /** Channels that raise off-tab notifications. Stored normalized. */
    fun notifyChannels(context: Context): Set<String> {
        // A missing key means the user never configured this and yields the default channel; an
        // empty string, as written by selectNone, means the user chose none.
        val raw = prefs(context).getString(KEY_CHANNELS, null)
            ?: return setOf(FlashbackChatApi.DEFAULT_CHANNEL) // default on: main channel only
        if (raw.isEmpty()) return emptySet()
        return raw.split(SEP).map(FlashbackChatApi::normalizeChannel).filter(String::isNotBlank)
            .toSet()
    }

    fun setNotifyChannels(context: Context, channels: Collection<String>) {
        // Names are normalized, blanks are dropped and duplicates merge in a sorted set, which is
        // then joined with newlines.
        val normalized = channels.map(FlashbackChatApi::normalizeChannel)
            .filter(String::isNotBlank).toSortedSet()
        prefs(context).edit().putString(KEY_CHANNELS, normalized.joinToString(SEP)).apply()
    }

    fun selectAll(context: Context, all: Collection<String>) = setNotifyChannels(context, all)

    fun selectNone(context: Context) = setNotifyChannels(context, emptyList())

    fun listenWhileBackground(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BG, false)

    fun setListenWhileBackground(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_BG, enabled).apply()
    }

    fun quietMinutes(context: Context): Int =
        prefs(context).getInt(KEY_QUIET, DEFAULT_QUIET_MINUTES).coerceIn(1, 120)

    fun setQuietMinutes(context: Context, minutes: Int) {
        prefs(context).edit()
            .putInt(KEY_QUIET, minutes.coerceIn(1, 120)).apply()
    }

    /**
     * Returns 0 when unset, which decide treats as never having alerted.
     */
    fun lastAlertMs(context: Context): Long = prefs(context).getLong(KEY_LAST_ALERT, 0L)

    fun setLastAlertMs(context: Context, ms: Long) {
        prefs(context).edit().putLong(KEY_LAST_ALERT, ms).apply()
    }

    fun digestJson(context: Context): String = prefs(context).getString(KEY_DIGEST_JSON, "") ?: ""

    fun setDigestJson(context: Context, json: String) {
        prefs(context).edit().putString(KEY_DIGEST_JSON, json).apply()
    }

    fun clearDigest(context: Context) {
        prefs(context).edit().remove(KEY_DIGEST_JSON).apply()
    }

    /** Compact channel→count encoding ("a=2|b=1"), sorted by channel. */
    fun encodeDigestCounts(counts: Map<String, Int>): String =
        if (counts.isEmpty()) "" else
            counts.entries.sortedBy { it.key }.joinToString("|") { "${it.key}=${it.value}" }

    /**
     * Returns a mutable LinkedHashMap so onIncoming can add to it. Parts with no '=' or a leading
     * '=', a non-integer count, a blank channel or a count below 1 are skipped. If two parts
     * normalize to the same channel, the later one wins. Example: "a=2|=3|b=x|c=0|d=1" keeps only
     * the a and d entries.
     */
    fun decodeDigestCounts(raw: String): MutableMap<String, Int> {
        val out = linkedMapOf<String, Int>()
        if (raw.isBlank()) return out
        raw.split("|").forEach { part ->
            val eq = part.indexOf('=')
            if (eq <= 0) return@forEach
            val channel = FlashbackChatApi.normalizeChannel(part.substring(0, eq))
            val n = part.substring(eq + 1).toIntOrNull() ?: return@forEach
            if (channel.isNotBlank() && n > 0) out[channel] = n
        }
        return out
    }

    /**
     * The application context ties the file to the app rather than to an activity, and
     * MODE_PRIVATE limits access to this app.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
