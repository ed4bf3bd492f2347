/*
 * Builds the chat service's URLs, calls its JSON endpoints over HTTP GET and turns the replies
 * into FlashbackChatChannel and FlashbackChatMessage lists. Every fetch goes through fetchJson and
 * then httpGet. A failed request, a non-2xx status or malformed JSON gives a fallback (false, an
 * empty list or "Lobby-A1") instead of throwing. normalizeChannel is applied to each channel name
 * that is sent or parsed, so callers see one form of every name. The object keeps no state, so its
 * functions can be called in any order.
 */
package com.sellavik.client

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP helpers for the chat service under /chat on the given origin.
 *
 * REST:
 *   GET /chat/api/health
 *   GET /chat/api/channels?q=…
 *   GET /chat/api/history?channel=…&limit=…
 *   GET /chat/api/name?mode=…
 *
 * WebSocket endpoint: /chat/ws
 */
object FlashbackChatApi {
    const val DEFAULT_CHANNEL = "flashback"

    /**
     * The input is trimmed, lowercased, loses one leading '#', has every character outside a-z,
     * 0-9, '_' and '-' removed, and is cut to 64 characters. Example: "  #Dev Talk! " becomes "dev
     * talk!" and then "devtalk". Null, or input such as "!!!" that strips to nothing, yields
     * DEFAULT_CHANNEL.
     */
    fun normalizeChannel(raw: String?): String {
        val cleaned = (raw ?: "").trim().lowercase(Locale.ROOT).removePrefix("#")
            .replace(Regex("[^a-z0-9_-]"), "")
            .take(64)
        return if (cleaned.isBlank()) DEFAULT_CHANNEL else cleaned
    }

    fun wsUrl(origin: String): String {
        val base = origin.trim().trimEnd('/')
        val normalized = if (base.startsWith("http")) base else "https://$base"
        val url = URL(normalized)
        val scheme = if (url.protocol.equals("https", true)) "wss" else "ws"
        val host = url.host
        val port = if (url.port > 0 && url.port != url.defaultPort) ":${url.port}" else ""
        return "$scheme://$host$port/chat/ws"
    }

    fun fetchHealth(origin: String): Boolean {
        val json = fetchJson(origin, "/chat/api/health") ?: return false
        return json.optBoolean("ok", false)
    }

    fun fetchChannels(origin: String, q: String = ""): List<FlashbackChatChannel> {
        val path = if (q.isBlank()) {
            "/chat/api/channels"
        } else {
            "/chat/api/channels?q=${encodeQuery(q)}"
        }
        val json = fetchJson(origin, path) ?: return emptyList()
        val arr = json.optJSONArray("channels") ?: return emptyList()
        return parseChannels(arr)
    }

    /**
     * The channel is normalized before it is encoded, and limit is sent unchanged.
     */
    fun fetchHistory(origin: String, channel: String, limit: Int = 50): List<FlashbackChatMessage> {
        val safe = normalizeChannel(channel)
        val json = fetchJson(
            origin,
            "/chat/api/history?channel=${encodeQuery(safe)}&limit=$limit",
        ) ?: return emptyList()
        val arr = json.optJSONArray("messages") ?: return emptyList()
        return parseMessages(arr)
    }

    fun fetchName(origin: String, mode: String = "theater"): String {
        val json = fetchJson(origin, "/chat/api/name?mode=${encodeQuery(mode)}") ?: return "Lobby-A1"
        return json.optString("nick").ifBlank { "Lobby-A1" }
    }

    fun parseChannels(arr: JSONArray): List<FlashbackChatChannel> {
        val out = ArrayList<FlashbackChatChannel>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = normalizeChannel(o.optString("name").ifBlank { o.optString("key") })
            out.add(
                FlashbackChatChannel(
                    name = name,
                    topic = o.optString("topic"),
                    messages = o.optInt("messages", 0),
                )
            )
        }
        return out
    }

    fun parseMessages(arr: JSONArray): List<FlashbackChatMessage> {
        val out = ArrayList<FlashbackChatMessage>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // The elvis `continue` skips objects that parseMessageObject rejects, so no null is
            // ever added.
            out.add(parseMessageObject(o) ?: continue)
        }
        return out
    }

    fun parseMessageObject(o: JSONObject): FlashbackChatMessage? {
        val text = o.optString("text")
        val nick = o.optString("nick")
        val channel = normalizeChannel(o.optString("channel"))
        // An entry with neither text nor nick is dropped. A missing id falls back to the current
        // time in milliseconds, and a missing kind falls back to "privmsg".
        if (text.isBlank() && nick.isBlank()) return null
        return FlashbackChatMessage(
            id = o.optString("id").ifBlank { System.currentTimeMillis().toString() },
            ts = o.optString("ts"),
            channel = channel,
            nick = nick,
            kind = o.optString("kind").ifBlank { "privmsg" },
            text = text,
            local = o.optBoolean("local", false),
        )
    }

    /**
     * Returns the "type" field paired with the whole object, or null for unparsable JSON or a
     * blank type.
     */
    fun parseWsEvent(raw: String): Pair<String, JSONObject>? {
        return try {
            val o = JSONObject(raw)
            val type = o.optString("type")
            if (type.isBlank()) null else type to o
        } catch (_: Exception) {
            null
        }
    }

    private fun fetchJson(origin: String, path: String): JSONObject? {
        val base = origin.trim().trimEnd('/')
        // A path beginning with "http" is used as a full URL, and origin is ignored.
        val url = if (path.startsWith("http")) path else "$base$path"
        val raw = httpGet(url) ?: return null
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            null
        }
    }

    // Percent-encodes UTF-8 bytes, keeping ASCII letters/digits and "-_.~"; space becomes '+'.
    private fun encodeQuery(s: String): String {
        val hex = "0123456789ABCDEF"
        val bytes = s.toByteArray(StandardCharsets.UTF_8)
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xff
            val c = v.toChar()
            // The v < 0x80 guard is needed because bytes 0x80 to 0xFF cast to Char can count as
            // letters, for example the UTF-8 lead byte 0xC3. Example: "a b/é" encodes to
            // "a+b%2F%C3%A9".
            if ((v < 0x80 && Character.isLetterOrDigit(c)) || c == '-' || c == '_' || c == '.' || c == '~') {
                out.append(c)
            } else if (v == 32) {
                out.append('+')
            } else {
                out.append('%')
                out.append(hex[v ushr 4])
                out.append(hex[v and 0xf])
            }
        }
        return out.toString()
    }

    private fun httpGet(url: String): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "application/json")
        return try {
            val code = conn.responseCode
            // The early return still runs the finally block, so the connection is disconnected on
            // every exit from the try.
            if (code !in 200..299) return null
            conn.inputStream.bufferedReader(StandardCharsets.UTF_8).readText()
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
