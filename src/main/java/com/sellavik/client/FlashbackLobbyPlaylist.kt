/*
 * Decides what lobby audio should do from a playlist JSON document and the host's state, and also
 * shuffles tracks and fetches the playlist over HTTP. fetchPlaylist returns the raw text or null,
 * and evaluate parses it. Volume and fade times are read before any branch, so every Decision
 * carries them. A disabled mode or theater gives fadeOut, no local song gives none, and anything
 * else gives play.
 */
package com.sellavik.client

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Resolves per-song lobby playlists from a playlist JSON document:
 * disabled or theater hosts fade out; no local song means no audio.
 */
object FlashbackLobbyPlaylist {
    const val FORMAT = "flashback-logical-playlist/v1"

    data class Decision(
        val action: String,
        val song: String? = null,
        val tracks: List<String> = emptyList(),
        val loop: Boolean = true,
        val shuffle: Boolean = false,
        val volume: Float = 0.25f,
        val fadeInMs: Int = 1200,
        val fadeOutMs: Int = 800,
        val season: String = "default"
    )

    /**
     * nowMs is fixed when the state is built and is passed to localSongId to pick the song.
     */
    data class HostState(val mode: String = FlashbackLobbyPrefs.MODE_DEFAULT, val theater: Boolean, val nowMs: Long = System.currentTimeMillis()) {
        val enabled: Boolean get() = FlashbackLobbyPrefs.isEnabled(mode)
    }

    fun evaluate(playlistJson: String, host: HostState): Decision {
        // Malformed JSON throws here, because evaluate does not catch it.
        val p = JSONObject(playlistJson)
        val volume = p.optDouble("volume", 0.25).toFloat()
        val fadeInMs = p.optInt("fadeInMs", 1200)
        val fadeOutMs = p.optInt("fadeOutMs", 800)

        // This check comes before the song lookup, so a theater host fades out even when a song
        // exists.
        if (!host.enabled || host.theater) {
            return Decision(action = "fadeOut", volume = volume, fadeInMs = fadeInMs, fadeOutMs = fadeOutMs)
        }
        val localSong = FlashbackLobbyPrefs.localSongId(host.mode, host.nowMs)
            ?: return Decision(action = "none", volume = volume, fadeInMs = fadeInMs, fadeOutMs = fadeOutMs)

        val songs = p.optJSONObject("songs")
        // A "winter" song falls back to the "christmas" entry only when no "winter" key exists. A
        // missing entry still plays, with no tracks, loop true and shuffle false.
        val entry = songs?.optJSONObject(localSong)
            ?: if (localSong == "winter") songs?.optJSONObject("christmas") else null
        val tracks = mutableListOf<String>()
        entry?.optJSONArray("tracks")?.let { arr ->
            for (i in 0 until arr.length()) {
                val t = arr.optString(i).trim()
                // The test matches both http and https, and blank entries are dropped.
                if (t.startsWith("http")) tracks.add(t)
            }
        }
        return Decision(
            action = "play",
            song = localSong,
            tracks = tracks,
            loop = entry?.optBoolean("loop", true) ?: true,
            shuffle = entry?.optBoolean("shuffle", false) ?: false,
            volume = volume,
            fadeInMs = fadeInMs,
            fadeOutMs = fadeOutMs
        )
    }

    /** Deterministic Fisher-Yates shuffle driven by a linear congruential generator seeded with [seed]. */
    fun shuffle(tracks: List<String>, seed: Long = System.currentTimeMillis()): List<String> {
        val list = tracks.toMutableList()
        var s = seed
        fun next(): Long {
            // Masking keeps s between 0 and 2^32-1, so the modulo below is never negative and j
            // stays in 0..i. For example, i=2 with next()=7 gives j=1.
            s = (s * 1664525L + 1013904223L) and 0xffffffffL
            return s
        }
        for (i in list.lastIndex downTo 1) {
            val j = (next() % (i + 1)).toInt()
            val tmp = list[i]
            list[i] = list[j]
            list[j] = tmp
        }
        return list
    }

    fun fetchPlaylist(origin: String): String? {
        // Trimming means "h/" and "h" build the same URL.
        val base = origin.trimEnd('/')
        return try {
            val conn = (URL("$base/hooks/client/lobby/lobby.playlist.json").openConnection() as HttpURLConnection).apply {
                connectTimeout = 12000
                readTimeout = 20000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
            }
            // Errors such as a timeout or an HTTP 4xx/5xx status throw here and become null.
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        }
    }
}
