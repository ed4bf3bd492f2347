package com.sellavik.client

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

/**
 * SomaFM lookups for the lobby radio, all plain framework `HttpURLConnection`:
 *
 *  - `GET https://somafm.com/channels.json` → station {id, title, description, playlist url}.
 *  - the station's playlist → mirror stream URLs, in `FileN` order.
 *  - `GET https://somafm.com/songs/<id>.json` → small feed of recent tracks; the
 *    head is used as "now playing".
 *
 * No API key, no auth.
 */
object SomaFm {

    /** One SomaFM channel with the playlist URL picked for it. */
    data class Station(val id: String, val title: String, val description: String, val plsUrl: String)

    const val CHANNELS_URL = "https://somafm.com/channels.json"

    const val DEFAULT_STATION = "deepspaceone"

    /** Last non-empty channel list that was fetched and parsed. */
    @Volatile
    private var cached: List<Station>? = null

    /** Fetch the channel list; on failure returns the last cached list, if any. */
    fun fetchChannels(): List<Station>? {
        val raw = httpGet(CHANNELS_URL) ?: return cached
        val parsed = try { parseChannels(raw) } catch (_: JSONException) { return cached }
        if (parsed.isEmpty()) return cached
        cached = parsed
        return parsed
    }

    /** Mirror stream URLs for one station, in playlist order. Empty when the lookup fails. */
    fun resolveMirrors(stationId: String): List<String> {
        val station = FlashbackLobbyPrefs.normalizeStation(stationId)
        val plsUrl = cached?.find { it.id == station }?.plsUrl
            ?: fetchChannels()?.find { it.id == station }?.plsUrl
            ?: ("https://api.somafm.com/" + station + ".pls")
        val body = httpGet(plsUrl) ?: return emptyList()
        return parsePls(body)
    }

    /** Now-playing line for the lobby subtitle, or null when it can't be read. */
    fun fetchNowPlaying(stationId: String): String? {
        val station = FlashbackLobbyPrefs.normalizeStation(stationId)
        val raw = httpGet("https://somafm.com/songs/$station.json") ?: return null
        return try {
            parseNowPlaying(raw)
        } catch (_: Exception) {
            null
        }
    }

    // --- parsing ---------------------------------------------------------- //

    fun parseChannels(json: String): List<Station> {
        val channels = JSONObject(json).optJSONArray("channels") ?: return emptyList()
        val out = ArrayList<Station>(channels.length())
        for (i in 0 until channels.length()) {
            val c = channels.optJSONObject(i) ?: continue
            val id = c.optString("id").trim()
            val title = c.optString("title").trim()
            if (id.isEmpty() || title.isEmpty()) continue
            val plsUrl = pickMp3Playlist(c) ?: continue
            out.add(Station(id = id, title = title, description = c.optString("description").trim(), plsUrl = plsUrl))
        }
        return out.sortedBy { it.title.lowercase() }
    }

    /**
     * Picks the https playlist URL of the wanted format with the best quality
     * rank; null when the channel has none.
     */
    fun pickMp3Playlist(channel: JSONObject): String? {
        val arr = channel.optJSONArray("playlists") ?: return null
        var bestUrl: String? = null
        var bestQuality = Int.MAX_VALUE
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            if (!p.optString("format").equals("mp3", ignoreCase = true)) continue
            val url = p.optString("url").trim()
            if (!url.startsWith("https://")) continue
            val quality = when (p.optString("quality").lowercase()) {
                "highest" -> 0
                "high" -> 1
                "low" -> 2
                else -> 3
            }
            if (quality < bestQuality) {
                bestQuality = quality
                bestUrl = url
            }
        }
        return bestUrl
    }

    /**
     * Parse a playlist body of `FileN=url` entries; returns the https URLs
     * ordered by N. Other keys are ignored.
     */
    fun parsePls(text: String): List<String> {
        val entries = ArrayList<Pair<Int, String>>()
        for (line in text.split('\n')) {
            val trimmed = line.trim().trimEnd('\r')
            val eq = trimmed.indexOf('=')
            if (eq <= 0) continue
            val key = trimmed.substring(0, eq).trim()
            val value = trimmed.substring(eq + 1).trim()
            if (!key.startsWith("File", ignoreCase = true)) continue
            val n = key.drop(4).toIntOrNull() ?: continue
            if (value.startsWith("https://")) entries.add(n to value)
        }
        return entries.sortedBy { it.first }.map { it.second }
    }

    @Throws(JSONException::class)
    fun parseNowPlaying(json: String): String? {
        val songs = JSONObject(json).optJSONArray("songs") ?: return null
        if (songs.length() == 0) return null
        val head = songs.optJSONObject(0) ?: return null
        val title = head.optString("title").trim()
        if (title.isEmpty()) return null
        val artist = head.optString("artist").trim()
        return if (artist.isEmpty()) title else artist + " - " + title
    }

    private const val UA = "Flashback/1.0 (Android; lobby radio)"

    private fun httpGet(url: String): String? {
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 12_000
                readTimeout = 20_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", UA)
                setRequestProperty("Accept", "*/*")
            }
        } catch (_: Exception) {
            return null
        }
        return try {
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
