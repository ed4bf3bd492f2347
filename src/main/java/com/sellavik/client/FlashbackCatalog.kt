/*
 * Loads a remote film catalog from an origin URL and resolves how each film should be streamed.
 * fetchIndex downloads index.json and parses it into projects and a list of now-showing slugs.
 * enrichWithManifest then replaces each project's CIDs with entries from assets.manifest.json,
 * looked up by "path/mediaFile". Every network read goes through httpGet, which retries failures
 * and returns null for missing resources. The object keeps no state, and helpers such as
 * resolveNowShowing and changesBriefFromReadme work on data that has already been fetched.
 */
package com.sellavik.client

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import org.json.JSONArray
import org.json.JSONObject

/** Remote Flashback library: `index.json` plus CIDs from `assets.manifest.json`. */
object FlashbackCatalog {

    /** Loads the index and overlays CIDs from the assets manifest when it is available. */
    fun fetch(origin: String): FlashbackLibrary =
        enrichWithManifest(origin, fetchIndex(origin))

    /**
     * Throws IllegalStateException through error when httpGet returns null, which happens on
     * 404/410 or after every retry fails. Unlike enrichWithManifest, a trailing slash on origin is
     * kept here.
     */
    fun fetchIndex(origin: String): FlashbackLibrary {
        val indexUrl = origin.trim() + "/index.json"
        val body = httpGet(indexUrl) ?: error("Could not load library")
        return parseIndexJson(body)
    }

    fun enrichWithManifest(origin: String, library: FlashbackLibrary): FlashbackLibrary {
        val manifestUrl = origin.trim().trimEnd('/') + "/assets.manifest.json"
        // Uses shorter timeouts and two attempts. A missing, empty or malformed manifest parses to
        // an empty map, so the library comes back unchanged.
        val manifest = parseAssetsManifestCids(httpGet(manifestUrl, connectTimeoutMs = 8_000, readTimeoutMs = 15_000, attempts = 2))
        if (manifest.isEmpty()) return library
        var anyChanged = false
        val projects = library.projects.map { project ->
            val mainCid = cidFor(project, manifest, project.media).ifBlank { project.ipfsCid }
            val webCid = cidFor(project, manifest, project.mediaWeb).ifBlank { project.ipfsCidWeb }
            val phoneCid = cidFor(project, manifest, project.mediaMobile).ifBlank { project.ipfsCidMobile }
            if (mainCid != project.ipfsCid || webCid != project.ipfsCidWeb || phoneCid != project.ipfsCidMobile) {
                anyChanged = true
                project.copy(
                    ipfsCid = mainCid,
                    ipfsCidWeb = webCid,
                    ipfsCidMobile = phoneCid,
                )
            } else {
                project
            }
        }
        // When no project changed, the very same library instance is returned rather than a copy.
        return if (anyChanged) library.copy(projects = projects) else library
    }

    private fun cidFor(
        project: FlashbackProject,
        manifest: Map<String, String>,
        mediaFile: String,
    ): String {
        if (mediaFile.isBlank()) return ""
        // Path and file are trimmed and joined with one slash, with no percent-encoding. For
        // example, path "films/a" and media "a.mp4" look up "films/a/a.mp4", which must match the
        // manifest's path string exactly.
        val manifestPath = (project.path.trim() + "/" + mediaFile.trim())
        return manifest[manifestPath].orEmpty()
    }

    fun mediaStreamUrl(origin: String, path: String, file: String, cid: String): String? {
        val o = origin.trim()
        val c = cid.trim()
        // A non-blank CID wins: the result is origin + "/ipfs/" + CID, and path and file are
        // ignored. Only without a CID is the encoded origin/path/file URL built, or null if there
        // is no file.
        if (c.isNotEmpty()) return o + "/ipfs/" + c
        if (file.isBlank()) return null
        return joinOriginPath(origin, path, file)
    }

    fun parseIndexJson(text: String): FlashbackLibrary {
        val root = JSONObject(text)
        // A missing "projects" array gives an empty list, and entries that are not objects are
        // skipped below.
        val arr = root.optJSONArray("projects") ?: JSONArray()
        val projects = buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Falls back to the raw "title", not the slug-defaulted title, so originalTitle is
                // blank when both fields are blank.
                val secondary = o.optString("originalTitle").ifBlank { o.optString("title") }
                add(
                    FlashbackProject(
                        slug = o.optString("slug"),
                        category = o.optString("category"),
                        path = o.optString("path"),
                        title = o.optString("title").ifBlank { o.optString("slug") },
                        originalTitle = secondary,
                        status = o.optString("status"),
                        media = o.optString("media"),
                        mediaWeb = o.optString("mediaWeb"),
                        mediaMobile = o.optString("mediaMobile"),
                        image = o.optString("image"),
                        blurb = o.optString("blurb"),
                        subtitlesJson = o.optString("subtitlesJson").ifBlank { "[]" },
                        faneditRuntime = o.optString("faneditRuntime"),
                        timeCut = o.optString("timeCut"),
                        availableIn = o.optString("availableIn"),
                        filmRuntime = o.optString("filmRuntime"),
                        width = o.optInt("width", 0),
                        height = o.optInt("height", 0),
                        ipfsCid = o.optString("ipfsCid"),
                        ipfsCidWeb = o.optString("ipfsCidWeb"),
                        ipfsCidMobile = o.optString("ipfsCidMobile"),
                        streamHttps = o.optString("streamHttps"),
                        streamHttpsWeb = o.optString("streamHttpsWeb"),
                        streamHttpsMobile = o.optString("streamHttpsMobile"),
                    ),
                )
            }
        }
        val nowShowing = buildList {
            // A missing "nowShowing" array leaves the list empty. Each slug is trimmed and blank
            // entries are dropped.
            val arr = root.optJSONArray("nowShowing") ?: return@buildList
            for (i in 0 until arr.length()) {
                val slug = arr.optString(i).trim()
                if (slug.isNotEmpty()) add(slug)
            }
        }
        return FlashbackLibrary(projects, nowShowing)
    }

    /** Maps asset path to CID from assets.manifest.json. */
    fun parseAssetsManifestCids(text: String?): Map<String, String> {
        if (text.isNullOrBlank()) return emptyMap()
        // Any parse failure is swallowed and yields an empty map instead of throwing.
        return try {
            val root = JSONObject(text)
            val arr = root.optJSONArray("assets") ?: return emptyMap()
            buildMap(arr.length()) {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val path = o.optString("path").trim()
                    val cid = o.optString("cid").trim()
                    if (path.isNotEmpty() && cid.isNotEmpty()) {
                        // When a path appears more than once, the later entry's CID replaces the
                        // earlier one.
                        put(path, cid)
                    }
                }
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    fun resolveNowShowing(projects: List<FlashbackProject>, nowShowingSlugs: List<String>): List<FlashbackProject> {
        // With no explicit slugs, falls back to the projects whose isShowing flag is set, keeping
        // their catalog order.
        if (nowShowingSlugs.isEmpty()) {
            return projects.filter { it.isShowing }
        }
        // Projects with blank slugs are left out. If two projects share a slug, toMap keeps the
        // last one.
        val bySlug = projects.mapNotNull { p -> p.slug.takeIf { it.isNotBlank() }?.let { it to p } }.toMap()
        // Results follow the order of nowShowingSlugs. Unknown slugs are dropped, and a repeated
        // slug repeats its project.
        return nowShowingSlugs.mapNotNull { slug -> bySlug[slug] }
    }

    /**
     * Unlike joinOriginPath, the path is appended without percent-encoding.
     */
    fun fetchText(origin: String, path: String): String? =
        httpGet(origin.trim() + "/" + path.trim())

    fun changesBriefFromReadme(readme: String?, maxBullets: Int = 4): String {
        if (readme.isNullOrBlank()) return ""
        val lines = readme.lines()
        val bullets = mutableListOf<String>()
        var inWhatChanged = false
        for (rawLine in lines) {
            val line = rawLine.trim()
            when {
                // Only the first "## " heading that contains "what changed" or "changelog", or
                // equals "changes" (case-insensitive), opens the section.
                line.startsWith("## ") -> {
                    val heading = line.removePrefix("## ").lowercase()
                    if (!inWhatChanged &&
                        (heading.contains("what changed") ||
                            heading == "changes" ||
                            heading.contains("changelog"))
                    ) {
                        inWhatChanged = true
                        continue
                    }
                    // Any later "## " heading ends the section once it has started.
                    if (inWhatChanged) break
                }
                inWhatChanged -> {
                    // Headings of any level and "---" rules also close the section. For example,
                    // "## What Changed", "- a", "- b", "### Notes" gives "- a\n- b", with the
                    // bullet markers kept.
                    if (line.startsWith("#") || line == "---") break
                    if (line.startsWith("- ") || line.startsWith("* ")) {
                        bullets += line
                        // The check runs after adding, so a maxBullets of zero or less still
                        // returns one bullet.
                        if (bullets.size >= maxBullets) break
                    }
                }
            }
        }
        return bullets.joinToString("\n")
    }

    fun joinOriginPath(origin: String, vararg parts: String): String {
        val base = origin.trim()
        val segments = buildList {
            for (part in parts) {
                // Each part is split on '/' and empty pieces are dropped, so "a//b/" contributes
                // the segments "a" and "b". Origin is only trimmed of whitespace, so a trailing
                // slash on it stays.
                part.trim().split('/').filter { it.isNotEmpty() }.forEach { add(encodePathSegment(it)) }
            }
        }
        return if (segments.isEmpty()) base else "$base/${segments.joinToString("/")}"
    }

    /** Percent-encodes one URL path segment as UTF-8. */
    fun encodePathSegment(segment: String): String {
        // Encodes the UTF-8 bytes of the segment. For example, "é" becomes bytes C3 A9, giving
        // "%C3%A9".
        val bytes = segment.toByteArray(StandardCharsets.UTF_8)
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Kotlin bytes are signed, so masking maps -61 back to 0xC3 before the safe-byte check
            // and the hex lookup.
            val uByte = b.toInt() and 0xff
            when {
                isSafePathByte(uByte) -> sb.append(uByte.toChar())
                uByte == 0x20 -> sb.append("%20")
                else -> sb.append('%').append("0123456789ABCDEF"[uByte shr 4]).append("0123456789ABCDEF"[uByte and 0xF])
            }
        }
        return sb.toString()
    }

    private fun isSafePathByte(c: Int): Boolean {
        // Only printable ASCII can pass unencoded: letters, digits, "-._~", the sub-delimiters,
        // ':' and '@'. '/', '?', '#' and '%' are always encoded, so "%20" in the input becomes
        // "%2520".
        if (c !in 0x21..0x7E) return false
        val ch = c.toChar()
        return when {
            ch.isLetterOrDigit() -> true
            ch == '-' || ch == '.' || ch == '_' || ch == '~' -> true
            ch == '!' || ch == '$' || ch == '&' || ch == '\'' || ch == '(' || ch == ')' ||
                ch == '*' || ch == '+' || ch == ',' || ch == ';' || ch == '=' || ch == ':' || ch == '@' -> true
            else -> false
        }
    }

    /** Retries transient failures; returns null on 404/410 or once all attempts fail. */
    fun httpGet(
        url: String,
        connectTimeoutMs: Int = 10_000,
        readTimeoutMs: Int = 25_000,
        attempts: Int = 3,
    ): String? {
        // attempts is coerced to at least one, so zero or negative still makes one request.
        repeat(attempts.coerceAtLeast(1)) { attempt ->
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                instanceFollowRedirects = true
            }
            try {
                // Reading responseCode opens the connection. A connect or timeout failure here
                // throws and is caught, which counts as a failed attempt.
                val code = conn.responseCode
                when {
                    code in 200..299 -> {
                        // The body is decoded as UTF-8. A read failure is also caught and leads to
                        // another attempt.
                        return conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                    }
                    // 404 and 410 end at once without retrying. Every other non-2xx status,
                    // including other 4xx codes, is retried.
                    code == 404 || code == 410 -> return null
                    else -> Unit // retry on server / gateway errors
                }
            } catch (_: Exception) {
                // retry below
            } finally {
                // Runs on every attempt, including after the return statements above.
                conn.disconnect()
            }
            if (attempt < attempts - 1) {
                try {
                    // Linear backoff of 300 ms, then 600 ms, and so on. With three attempts it
                    // sleeps twice, and never after the last one.
                    Thread.sleep(300L * (attempt + 1))
                } catch (_: InterruptedException) {
                    // An interrupt during backoff abandons the remaining attempts and returns
                    // null.
                    return null
                }
            }
        }
        return null
    }
}
