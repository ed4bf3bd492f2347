/*
 * Turns a media URL into a readiness report by issuing one blocking GET to a status variant of
 * that URL and handing the response body to parse. Neither function throws for bad input, network
 * errors or bad JSON; each returns a not-ready Result whose message says why. The object holds no
 * state, so calls are independent.
 */
package com.sellavik.client

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Requests the asset status of a media URL by appending `relayAssetStatus=1`.
 * Ready when the status reports error=ok or the seed state is cached.
 */
object FlashbackAssetStatus {
    data class Result(
        val ready: Boolean,
        val seedState: String = "",
        val providers: Int? = null,
        val message: String = ""
    )

    fun probeUrl(mediaUrl: String, timeoutMs: Int = 10_000): Result {
        val base = mediaUrl.trim()
        if (base.isEmpty()) return Result(false, message = "No media URL")
        /**
         * Keeps any existing query, so "h/a?x=1" becomes "h/a?x=1&relayAssetStatus=1" and "h/a"
         * becomes "h/a?relayAssetStatus=1".
         */
        val statusUrl = if (base.contains('?')) "$base&relayAssetStatus=1"
        else "$base?relayAssetStatus=1"
        return try {
            val conn = (URL(statusUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/vnd.relay.asset-status+json, application/json")
            }
            try {
                val code = conn.responseCode
                // A non-2xx body is still parsed, so a JSON error reply can report its own
                // message; a null error stream gives an empty body.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val body = stream?.bufferedReader()?.readText().orEmpty()
                if (body.isBlank()) Result(false, message = "Empty status (HTTP $code)")
                else parse(body)
            } finally {
                // Runs even when reading the body throws.
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Catches malformed URLs, timeouts and I/O errors.
            Result(false, message = e.message.orEmpty())
        }
    }

    fun parse(json: String): Result {
        return try {
            val root = JSONObject(json)
            val seed = root.optJSONObject("seed")
            val state = seed?.optString("state").orEmpty()
            // Absent or JSON-null providers stay null rather than becoming 0.
            val providers = if (seed?.has("providers") == true && !seed.isNull("providers")) {
                seed.optInt("providers")
            } else null
            val message = root.optString("message")
            val ready = root.optString("error") == "ok" ||
                state.equals("cached", ignoreCase = true)
            Result(
                ready = ready,
                seedState = state,
                providers = providers,
                message = message
            )
        } catch (_: Exception) {
            Result(false, message = "Invalid status JSON")
        }
    }
}
