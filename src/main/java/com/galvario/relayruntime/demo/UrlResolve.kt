package com.galvario.relayruntime.demo

import java.net.URI

/**
 * Module-resolver helpers built on [URI] (java.net), without any
 * `android.net.Uri` dependency.
 */
object UrlResolve {

    /**
     * Resolve a site-relative path against a base URL.
     *
     * Behavior matrix:
     *  - an empty path returns the base URL
     *  - absolute http(s):// URLs pass through unchanged
     *  - `/path` → resolved against the base origin (`https://host/path`)
     *  - other paths → resolved beneath the base, treated as a directory
     *  - `./path` is treated like `path`
     */
    fun resolve(baseUrl: String, path: String): String {
        val trimmed = path.trim()
        if (trimmed.isEmpty()) return baseUrl.trimEnd('/')
        if (trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) return trimmed
        val baseTrim = baseUrl.trimEnd('/')
        // Use URI so RFC 3986 relative-resolution applies — keeps the
        // base directory in place for non-absolute relative paths.
        val base = URI("$baseTrim/")
        return base.resolve(trimmed).normalize().toString()
    }

    /**
     * Normalize a module key. Strips a leading `/` or `./` so absolute
     * and dot-prefixed paths land on the same key as their bare-relative
     * form.
     */
    fun normalizeModuleKey(path: String): String {
        val trimmed = path.trim()
        return when {
            trimmed.startsWith("/") -> trimmed.drop(1)
            trimmed.startsWith("./") -> trimmed.drop(2)
            else -> trimmed
        }
    }
}
