/*
 * Stores two subtitle switches in a private SharedPreferences file: autoEnable defaults to true
 * and preferEnhanced to false. Setters use apply, so a new value is readable at once while the
 * disk write completes in the background.
 */
package com.sellavik.client

import android.content.Context
import android.content.SharedPreferences

/** Subtitle automation preferences. */
class FlashbackSubtitlePrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var autoEnable: Boolean
        get() = prefs.getBoolean(KEY_AUTO, true)
        set(v) = prefs.edit().putBoolean(KEY_AUTO, v).apply()

    var preferEnhanced: Boolean
        get() = prefs.getBoolean(KEY_ENHANCED, false)
        set(v) = prefs.edit().putBoolean(KEY_ENHANCED, v).apply()

    companion object {
        private const val PREFS = "flashback-subtitles"
        private const val KEY_AUTO = "autoEnable"
        private const val KEY_ENHANCED = "preferEnhanced"
    }
}
