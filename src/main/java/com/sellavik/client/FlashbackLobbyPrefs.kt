/*
 * Stores and interprets the lobby music mode and volume in a private shared-preferences file. Mode
 * strings, including synonyms and boolean-like values, go through normalize before they are stored
 * or compared, so reads always see one canonical id. The "default" mode is chosen at play time:
 * resolve builds a pool of year-round sources, adds the two Christmas sources from November
 * through February, and picks one with a per-day hash, so the choice holds for a whole calendar
 * day. cycle steps through the fixed CYCLE order, and localSongId returns a song id only when the
 * resolved source is local.
 */
package com.sellavik.client

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar

/**
 * Persisted lobby music preferences. Mode can be a daily default/all-year
 * playlist, a seasonal playlist, or off.
 */
object FlashbackLobbyPrefs {
    const val MODE_OFF = "off"
    const val MODE_DEFAULT = "default"
    const val MODE_ALL_YEAR = "allYear"
    const val MODE_WINTER = "winter"
    const val DEFAULT_MODE = "default"
    const val DEFAULT_VOLUME = 0.25f
    /**
     * Boolean flag that only mode() reads, to seed KEY_MODE when no mode string has been stored
     * yet.
     */
    const val KEY_ENABLED = "fb-lobby-music-enabled"
    const val KEY_MODE = "fb-lobby-music-mode"
    const val KEY_VOLUME = "fb-lobby-volume"
    private const val PREFS = "flashback-lobby"

    enum class Kind { LOCAL, RADIO }

    /**
     * songId is set only on LOCAL sources. Seasonal pooling uses CHRISTMAS_SOURCES rather than the
     * christmas flag.
     */
    data class Source(
        val id: String,
        val label: String,
        val kind: Kind,
        val songId: String? = null,
        val christmas: Boolean = false,
    )

    val CLASSICAL = Source(MODE_ALL_YEAR, "Classical", Kind.LOCAL, songId = "publicDomain")
    val WINTER = Source(MODE_WINTER, "Winter", Kind.LOCAL, songId = "winter", christmas = true)
    const val MODE_DEEP_SPACE = "deepspaceone"
    const val MODE_SECRET_AGENT = "secretagent"
    const val MODE_CHRISTMAS_LOUNGE = "christmas"
    const val MODE_ILL_STREET = "illstreet"
    const val MODE_GROOVE_SALAD = "groovesalad"
    const val MODE_GROOVE_SALAD_2 = "groovesalad2"
    const val MODE_GROOVE_SALAD_CLASSIC = "gsclassic"

    val DEEP_SPACE = Source(MODE_DEEP_SPACE, "Deep Space One", Kind.RADIO)
    val SECRET_AGENT = Source(MODE_SECRET_AGENT, "Secret Agent", Kind.RADIO)
    val CHRISTMAS_LOUNGE = Source(MODE_CHRISTMAS_LOUNGE, "Christmas Lounge", Kind.RADIO, christmas = true)
    val ILLINOIS = Source(MODE_ILL_STREET, "Illinois Street Lounge", Kind.RADIO)
    val GROOVE_SALAD = Source(MODE_GROOVE_SALAD, "Groove Salad", Kind.RADIO)
    val GROOVE_SALAD_2 = Source(MODE_GROOVE_SALAD_2, "Groove Salad 2", Kind.RADIO)
    val GROOVE_SALAD_CLASSIC = Source(MODE_GROOVE_SALAD_CLASSIC, "Groove Salad Classic", Kind.RADIO)
    /**
     * SOURCES is the lookup table for explicit modes. YEAR_ROUND is the same list without WINTER
     * and CHRISTMAS_LOUNGE.
     */
    private val SOURCES = listOf(
        CLASSICAL,
        WINTER,
        DEEP_SPACE,
        SECRET_AGENT,
        CHRISTMAS_LOUNGE,
        ILLINOIS,
        GROOVE_SALAD,
        GROOVE_SALAD_2,
        GROOVE_SALAD_CLASSIC,
    )
    private val YEAR_ROUND = listOf(
        CLASSICAL,
        DEEP_SPACE,
        SECRET_AGENT,
        ILLINOIS,
        GROOVE_SALAD,
        GROOVE_SALAD_2,
        GROOVE_SALAD_CLASSIC,
    )
    private val CHRISTMAS_SOURCES = listOf(WINTER, CHRISTMAS_LOUNGE)

    /**
     * Order used by cycle and exposed as PLAYLISTS. It starts with off and default and then lists
     * every source id.
     */
    private val CYCLE = listOf(
        MODE_OFF,
        MODE_DEFAULT,
        MODE_ALL_YEAR,
        MODE_WINTER,
        MODE_DEEP_SPACE,
        MODE_SECRET_AGENT,
        MODE_CHRISTMAS_LOUNGE,
        MODE_ILL_STREET,
        MODE_GROOVE_SALAD,
        MODE_GROOVE_SALAD_2,
        MODE_GROOVE_SALAD_CLASSIC,
    )
    val PLAYLISTS: List<String> = CYCLE

    /**
     * A blank stored mode counts as missing. If only the boolean flag exists, its value is mapped
     * to default or off and written back, so later calls take the stored-mode path.
     */
    fun mode(context: Context): String {
        val prefs = prefs(context)
        val stored = prefs.getString(KEY_MODE, null)?.takeIf { it.isNotBlank() }
        if (stored != null) return normalize(stored)
        if (prefs.contains(KEY_ENABLED)) {
            val next = if (prefs.getBoolean(KEY_ENABLED, true)) MODE_DEFAULT else MODE_OFF
            setMode(context, next)
            return next
        }
        return MODE_DEFAULT
    }

    fun setMode(context: Context, mode: String) {
        prefs(context).edit().putString(KEY_MODE, normalize(mode)).apply()
    }

    /**
     * The last entry wraps around. For example, gsclassic is at index 10, and (10 + 1) % 11 = 0
     * gives off.
     */
    fun cycle(context: Context): String {
        val current = mode(context)
        val idx = CYCLE.indexOf(current).let { if (it < 0) 0 else it }
        val next = CYCLE[(idx + 1) % CYCLE.size]
        setMode(context, next)
        return next
    }

    /**
     * Called with no argument it checks MODE_OFF and so returns false.
     */
    fun isEnabled(mode: String = MODE_OFF): Boolean = normalize(mode) != MODE_OFF
    fun isEnabled(context: Context): Boolean = isEnabled(mode(context))

    /**
     * The stored value is clamped again on read, so an out-of-range value written elsewhere, such
     * as 1.5, comes back as 1.0.
     */
    fun volume(context: Context): Float {
        val prefs = prefs(context)
        if (!prefs.contains(KEY_VOLUME)) return DEFAULT_VOLUME
        return clampVolume(prefs.getFloat(KEY_VOLUME, DEFAULT_VOLUME))
    }

    fun setVolume(context: Context, volume: Float) {
        prefs(context).edit().putFloat(KEY_VOLUME, clampVolume(volume)).apply()
    }

    fun clampVolume(volume: Float): Float = volume.coerceIn(0f, 1f)

    /**
     * Trims and lowercases the id. Anything empty or containing characters other than a-z and 0-9
     * falls back to deepspaceone.
     */
    fun normalizeStation(id: String?): String {
        val normalized = id?.trim()?.lowercase().orEmpty()
        return if (normalized.isNotEmpty() && normalized.matches(Regex("[a-z0-9]+"))) {
            normalized
        } else {
            MODE_DEEP_SPACE
        }
    }

    /**
     * An id with no matching source is labelled "Default", which matches how normalize treats
     * unknown input.
     */
    fun playlistLabel(mode: String): String {
        val normalized = normalize(mode)
        if (normalized == MODE_OFF) return "Off"
        if (normalized == MODE_DEFAULT) return "Default"
        return SOURCES.firstOrNull { it.id == normalized }?.label ?: "Default"
    }

    fun label(mode: String): String = "Music: ${playlistLabel(mode).lowercase()}"

    /**
     * Matching is case-sensitive after trimming, so "allYear" maps to itself but "ALLYEAR" falls
     * to the else branch. Any unknown string becomes default rather than off.
     */
    fun normalize(mode: String): String = when (mode.trim()) {
        "off", "0", "false" -> MODE_OFF
        "default", "auto", "1", "true", "on" -> MODE_DEFAULT
        "allYear", "all", "all-year", "classical" -> MODE_ALL_YEAR
        "winter", "xmas", "holiday" -> MODE_WINTER
        "secretagent", "secret agent" -> MODE_SECRET_AGENT
        "christmas", "christmaslounge", "christmas lounge" -> MODE_CHRISTMAS_LOUNGE
        "deepspaceone", "deep space one" -> MODE_DEEP_SPACE
        "illstreet", "illinois", "illinois street lounge" -> MODE_ILL_STREET
        "groovesalad", "groove salad" -> MODE_GROOVE_SALAD
        "groovesalad2", "groove salad 2" -> MODE_GROOVE_SALAD_2
        "gsclassic", "groove salad classic" -> MODE_GROOVE_SALAD_CLASSIC
        "year" -> MODE_ALL_YEAR
        "soma", "somafm", "radio" -> MODE_DEFAULT
        else -> MODE_DEFAULT
    }

    /**
     * Calendar.MONTH is zero-based and uses the device's default time zone. The window covers
     * November through February.
     */
    fun christmasWindow(nowMs: Long): Boolean {
        val c = Calendar.getInstance().apply { timeInMillis = nowMs }
        val month = c.get(Calendar.MONTH)
        return month == Calendar.JANUARY || month == Calendar.FEBRUARY ||
            month == Calendar.NOVEMBER || month == Calendar.DECEMBER
    }

    fun defaultPool(nowMs: Long): List<Source> =
        if (christmasWindow(nowMs)) YEAR_ROUND + CHRISTMAS_SOURCES else YEAR_ROUND

    /**
     * An explicit mode returns its own source with no date check, so winter plays even in summer.
     * Only default reads the clock.
     */
    fun resolve(mode: String, nowMs: Long = System.currentTimeMillis()): Source? {
        val normalized = normalize(mode)
        if (normalized == MODE_OFF) return null
        if (normalized != MODE_DEFAULT) return SOURCES.firstOrNull { it.id == normalized }
        val pool = defaultPool(nowMs)
        return pool[dayIndex(nowMs, pool.size)]
    }

    /**
     * Returns null both for off and for radio sources.
     */
    fun localSongId(mode: String, nowMs: Long = System.currentTimeMillis()): String? {
        val source = resolve(mode, nowMs) ?: return null
        return if (source.kind == Kind.LOCAL) source.songId else null
    }

    // Picks a stable pool entry per calendar day.
    fun dayIndex(nowMs: Long, size: Int): Int {
        // Example with key 100 and pool size 7: (100 * 17 + 3) % 7 = 1703 % 7 = 2. The key is
        // positive, so the index stays in range.
        if (size <= 1) return 0
        val key = dayKey(nowMs).toLong()
        return ((key * 17L + 3L) % size).toInt()
    }

    /**
     * Packs year, month (1 to 12) and day into one integer. It changes only at local midnight.
     */
    fun dayKey(nowMs: Long): Int {
        val c = Calendar.getInstance().apply { timeInMillis = nowMs }
        return c.get(Calendar.YEAR) * 10_000 +
            (c.get(Calendar.MONTH) + 1) * 100 +
            c.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * Goes through the application context, so every caller opens the same preferences file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
