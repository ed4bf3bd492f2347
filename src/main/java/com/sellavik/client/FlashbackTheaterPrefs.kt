/*
 * Stores the backdrop theme in a private SharedPreferences file and folds any string into one of
 * two themes. Every read and write goes through normalize, so stored and returned values are
 * always "velvet" or "classic". cycle reads the current value, flips it and saves it.
 */
package com.sellavik.client

import android.content.Context
import android.content.SharedPreferences

/** Stored backdrop theme preference. */
object FlashbackTheaterPrefs {
    private const val PREFS = "flashback-theater"
    private const val KEY_THEME = "theme"

    const val THEME_VELVET = "velvet"
    const val THEME_CLASSIC = "classic"

    const val DEFAULT_THEME = THEME_VELVET

    fun theme(context: Context): String =
        normalize(prefs(context).getString(KEY_THEME, DEFAULT_THEME))

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so a theme()
     * call right after this sees the new value.
     */
    fun setTheme(context: Context, theme: String) {
        prefs(context).edit()
            .putString(KEY_THEME, normalize(theme))
            .apply()
    }

    fun cycle(context: Context): String {
        val next = when (theme(context)) {
            THEME_VELVET -> THEME_CLASSIC
            else -> THEME_VELVET
        }
        setTheme(context, next)
        return next
    }

    fun label(theme: String): String =
        when (normalize(theme)) {
            THEME_CLASSIC -> "Classic"
            else -> "Velvet"
        }

    /**
     * Trims and lowercases first, so " Classic " becomes classic, while null, blank or unknown
     * input becomes velvet.
     */
    fun normalize(raw: String?): String =
        when (raw?.trim()?.lowercase().orEmpty()) {
            THEME_CLASSIC -> THEME_CLASSIC
            else -> THEME_VELVET
        }

    /**
     * Using the application context means every caller shares one store, whatever Context it
     * passes.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
