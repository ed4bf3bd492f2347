/*
 * Builds a markdown comment file, with YAML front matter, from a user's title and message plus a
 * device debug snapshot, and uploads it with an HTTP PUT to a path under PATH_ROOT on the given
 * origin. submit checks the input, composes the body, stamps the UTC time, and derives both the
 * file path and the double-encoded URL. It then calls putMarkdown up to three times. Only a 403
 * whose detail mentions publish_origin= is retried; every failure is turned into a SubmitResult
 * variant. The object keeps no mutable state between calls.
 */
package com.sellavik.client

import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Posts an Android bug report as a markdown comment file to the given origin
 * with an HTTP PUT on the comments branch.
 */
object FlashbackBugReport {

    const val KIND_BUG = "bug"

    /**
     * Sent as the X-Relay-Branch header on every PUT rather than being part of the URL.
     */
    const val BRANCH = "comments"
    const val PATH_ROOT = ".relay/comments/by-path/"

    /**
     * Limit in UTF-16 characters on the composed body, front matter excluded, checked before any
     * network call.
     */
    const val MAX_BODY = 30_000

    /**
     * Rendered by formatDebugSnapshot; slug, lastPlaybackError and logcatSnippet lines are dropped
     * when null or blank.
     */
    data class DebugSnapshot(
        val versionName: String,
        val versionCode: Int,
        val packageName: String,
        val deviceModel: String,
        val sdkInt: Int,
        val origin: String,
        val screen: String,
        val slug: String?,
        val lastPlaybackError: String?,
        val logcatSnippet: String? = null,
    )

    /**
     * A blank name leaves the name key out of the front matter; a blank pagePath falls back to
     * /android in submit.
     */
    data class SubmitRequest(
        val title: String,
        val body: String,
        val name: String = "",
        val pagePath: String = "/android",
        val snapshot: DebugSnapshot,
    )

    sealed class SubmitResult {
        data class Ok(val filePath: String) : SubmitResult()
        data class ValidationError(val message: String) : SubmitResult()
        data class HttpError(val status: Int, val detail: String) : SubmitResult()
        data class NetworkError(val message: String) : SubmitResult()
    }

    /**
     * The exception message falls back to "PUT HTTP <status>" when the detail is blank, so it is
     * never empty.
     */
    private class HttpStatusException(
        val status: Int,
        val detail: String,
    ) : Exception(detail.ifBlank { "PUT HTTP $status" })

    /** Percent-encodes every character of the path that is not an ASCII letter or digit. */
    fun encodeCommentTargetPath(repoRelativePath: String): String {
        // Each ASCII letter or digit is kept, and every other character, slash included, becomes
        // its UTF-8 bytes; "a/b é" gives "a%2Fb%20%C3%A9", folding the whole page path into one
        // segment.
        val path = repoRelativePath.trimStart('/')
        return buildString(path.length * 3) {
            for (ch in path) {
                if (ch.isLetterOrDigit() && ch.code < 128) {
                    append(ch)
                    continue
                }
                for (b in ch.toString().toByteArray(Charsets.UTF_8)) {
                    append('%')
                    append(String.format("%02X", b.toInt() and 0xff))
                }
            }
        }
    }

    /** Builds the URL path with double-encoded path segments. */
    fun httpUrlForRepoPath(repoRelativePath: String): String {
        val trimmed = repoRelativePath.trimStart('/')
        if (trimmed.isEmpty()) return "/"
        // Each segment is encoded twice, so a "%" already present is escaped again: "a%2Fb"
        // becomes "a%252Fb" and then "a%25252Fb".
        return "/" + trimmed.split('/').joinToString("/") { segment ->
            encodeURIComponent(encodeURIComponent(segment))
        }
    }

    /** Percent-encodes the UTF-8 bytes of a path segment outside the unreserved set. */
    fun encodeURIComponent(value: String): String {
        return buildString {
            val bytes = value.toByteArray(Charsets.UTF_8)
            for (b in bytes) {
                val oc = b.toInt() and 0xff
                // For bytes 0x80 and above, toChar yields a Latin-1 letter for which
                // isLetterOrDigit can be true; the oc < 0x80 check stops those bytes being
                // appended raw. The punctuation alternatives are all ASCII, so the && binding
                // tighter than || changes nothing.
                val ch = oc.toChar()
                if (oc < 0x80 && ch.isLetterOrDigit() || ch == '-' || ch == '_' || ch == '.' ||
                    ch == '!' || ch == '~' || ch == '*' || ch == '\'' || ch == '(' || ch == ')'
                ) {
                    append(ch)
                } else {
                    append('%')
                    append(String.format("%02X", oc))
                }
            }
        }
    }

    fun putUrl(origin: String, repoRelativePath: String): String {
        // Surrounding whitespace and trailing slashes are removed so the joined URL has exactly
        // one slash before the path.
        val base = origin.trim().trimEnd('/')
        return base + httpUrlForRepoPath(repoRelativePath)
    }

    fun deviceModelLabel(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        if (manufacturer.isEmpty()) return model.ifEmpty { "unknown" }
        // Avoids doubling the brand when the model already starts with it: "Google" plus "Google
        // Pixel" stays "Google Pixel", while "Samsung" plus "SM-G" gives "Samsung SM-G".
        if (model.startsWith(manufacturer, ignoreCase = true)) return model
        return "$manufacturer $model".trim()
    }

    /** Best-effort recent logcat for the bug body; null when unavailable or empty. */
    fun readLogcatSnippet(maxLines: Int = 40): String? {
        return try {
            val p = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-t", "$maxLines", "*:V"))
            // The output is read to the end before waitFor, so the child cannot stall on a full
            // pipe. Any failure to start or read logcat lands in the catch and yields null.
            val text = p.inputStream.bufferedReader().use { it.readText() }
            p.waitFor()
            text.trim().takeIf { it.isNotEmpty() }?.take(2000)
        } catch (e: Exception) {
            null
        }
    }

    fun utcStamp(nowMs: Long = System.currentTimeMillis()): String {
        // Calendar months are zero-based, hence the +1 below. Locale.US keeps the digits ASCII,
        // producing a fixed-width form such as YYYYMMDDTHHMMSSZ.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal.timeInMillis = nowMs
        return String.format(
            Locale.US,
            "%04d%02d%02dT%02d%02d%02dZ",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND),
        )
    }

    fun yamlQuoted(value: String): String {
        // Backslashes are escaped first so the backslashes added for quotes are not doubled.
        // Newlines are removed so the value stays on one front-matter line.
        val escaped = value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "")
            .replace("\r", "")
        return "\"$escaped\""
    }

    fun buildMarkdown(
        kind: String,
        pagePath: String,
        created: String,
        name: String,
        body: String,
    ): String {
        // The trailing empty element makes the joined text end with a newline after the body.
        val lines = buildList {
            add("---")
            add("kind: $kind")
            add("path: ${yamlQuoted(pagePath)}")
            add("created: $created")
            if (name.isNotBlank()) {
                add("name: ${yamlQuoted(name.trim())}")
            }
            add("---")
            add("")
            add(body)
            add("")
        }
        return lines.joinToString("\n")
    }

    fun formatUserBody(title: String, body: String): String {
        val t = title.trim()
        val b = body.trim()
        // When both parts are empty the result is "", which submit has already ruled out.
        return when {
            t.isEmpty() -> b
            b.isEmpty() -> t
            else -> "$t\n\n$b"
        }
    }

    fun formatDebugSnapshot(snap: DebugSnapshot): String = buildList {
        add("### Android debug snapshot")
        add("- app: ${snap.versionName} (${snap.versionCode})")
        add("- package: ${snap.packageName}")
        add("- device: ${snap.deviceModel} / SDK ${snap.sdkInt}")
        add("- origin: ${snap.origin}")
        add("- screen: ${snap.screen}")
        val slug = snap.slug?.trim().orEmpty()
        if (slug.isNotEmpty()) add("- slug: $slug")
        val err = snap.lastPlaybackError?.trim().orEmpty()
        if (err.isNotEmpty()) add("- lastPlaybackError: $err")
        val log = snap.logcatSnippet?.trim().orEmpty()
        if (log.isNotEmpty()) {
            add("- logcat:")
            add("```")
            // Capped again here because a snapshot may carry a logcat string not produced by
            // readLogcatSnippet.
            add(log.take(2000))
            add("```")
        }
    }.joinToString("\n")

    fun composePostBody(title: String, body: String, snapshot: DebugSnapshot): String {
        val user = formatUserBody(title, body)
        val debug = formatDebugSnapshot(snapshot)
        return when {
            user.isEmpty() -> debug
            else -> "$user\n\n$debug"
        }
    }

    fun filePathFor(pagePath: String, kind: String, created: String): String {
        // Empty, "/" and "//" all end up as "home". A page path of "/android" with created C gives
        // ".relay/comments/by-path/android/C-bug".
        var resolved = pagePath.trim().ifEmpty { "/" }
        if (!resolved.startsWith("/")) resolved = "/$resolved"
        resolved = resolved.trimStart('/')
        if (resolved.isEmpty()) resolved = "home"
        return "$PATH_ROOT${encodeCommentTargetPath(resolved)}/$created-$kind"
    }

    fun submit(origin: String, request: SubmitRequest): SubmitResult {
        val title = request.title.trim()
        val body = request.body.trim()
        if (title.isEmpty() && body.isEmpty()) {
            return SubmitResult.ValidationError("Please write a short title or message.")
        }
        val postBody = composePostBody(title, body, request.snapshot)
        // Because the limit counts characters, a message of many multi-byte characters can send
        // more bytes than MAX_BODY.
        if (postBody.length > MAX_BODY) {
            return SubmitResult.ValidationError("Message is too long (keep under $MAX_BODY characters).")
        }
        val pagePath = request.pagePath.trim().ifEmpty { "/android" }
        val resolvedPage = if (pagePath.startsWith("/")) pagePath else "/$pagePath"
        val created = utcStamp()
        val filePath = filePathFor(resolvedPage, KIND_BUG, created)
        val markdown = buildMarkdown(KIND_BUG, resolvedPage, created, request.name, postBody)
        // created is computed once, so the file path inside the URL and the created field in the
        // front matter always match.
        val url = putUrl(origin, filePath)

        return try {
            var lastErr: Throwable? = null
            // The return inside the lambda is a non-local return from submit. Retries follow at
            // once with no delay, and the third attempt always returns from the loop.
            repeat(3) { attempt ->
                val putResult = putMarkdown(url, markdown)
                if (putResult.isSuccess) {
                    return SubmitResult.Ok(filePath)
                }
                // A MalformedURLException from URL(url) in putMarkdown is thrown outside its try.
                // It reaches the outer catch below and becomes a NetworkError.
                lastErr = putResult.exceptionOrNull()
                // Only a 403 from a node that is not the publish origin is worth retrying.
                val statusErr = lastErr as? HttpStatusException
                val retryable = statusErr?.status == 403 &&
                    statusErr.detail.contains("publish_origin=")
                if (!retryable || attempt == 2) {
                    return mapPutFailure(lastErr ?: Exception("PUT failed"))
                }
            }
            mapPutFailure(lastErr ?: Exception("PUT failed"))
        } catch (e: Exception) {
            SubmitResult.NetworkError(e.message ?: "network error")
        }
    }

    private fun mapPutFailure(err: Throwable): SubmitResult =
        if (err is HttpStatusException) {
            val detail = when {
                // The server detail is cut to 240 characters so the message stays short; other
                // statuses keep their full detail.
                err.status == 403 && err.detail.contains("publish_origin=") ->
                    "Edge node refused the write (not the publish origin). Try again — " +
                        err.detail.take(240)
                else -> err.detail
            }
            SubmitResult.HttpError(err.status, detail)
        } else {
            SubmitResult.NetworkError(err.message ?: "network error")
        }

    fun parsePublishOriginHost(detail: String): String? {
        // The host stops at the first character outside letters, digits, dot and hyphen, so
        // "publish_origin=a.b-c:80" yields "a.b-c"; null when the key is absent.
        val match = Regex("publish_origin=([A-Za-z0-9.-]+)").find(detail) ?: return null
        val host = match.groupValues[1].trim()
        return host.takeIf { it.isNotEmpty() }
    }

    private fun putMarkdown(url: String, markdown: String): Result<Unit> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            connectTimeout = 20_000
            readTimeout = 30_000
            doOutput = true
            instanceFollowRedirects = true
            setRequestProperty("Content-Type", "text/markdown; charset=utf-8")
            setRequestProperty("X-Relay-Branch", BRANCH)
        }
        return try {
            val bytes = markdown.toByteArray(Charsets.UTF_8)
            // The fixed length is the UTF-8 byte count, not markdown.length, so Content-Length
            // matches the bytes written.
            conn.setFixedLengthStreamingMode(bytes.size)
            conn.outputStream.use { it.write(bytes) }
            val code = conn.responseCode
            val ok = code in 200..299
            // A response body that cannot be read is treated as empty.
            val text = try {
                (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            } catch (e: Exception) {
                ""
            }
            if (ok) {
                Result.success(Unit)
            } else {
                Result.failure(HttpStatusException(code, text.trim().ifEmpty { "PUT HTTP $code" }))
            }
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // Runs on success and on failure, so each attempt in submit opens and releases its own
            // connection.
            conn.disconnect()
        }
    }
}
