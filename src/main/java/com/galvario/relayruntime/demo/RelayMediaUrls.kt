package com.galvario.relayruntime.demo

/**
 * Resolves a possibly site-relative media `src` like `/cache/abc.png`
 * to an absolute URL against [fetchBaseUrl].
 */
object RelayMediaUrls {
    /** Base URL that site-relative media paths resolve against;
     *  null when unset. */
    @Volatile
    var fetchBaseUrl: String? = null

    /** Pass through absolute URLs unchanged; resolve site-relative paths
     *  against [fetchBaseUrl] when present. Returns the trimmed input when
     *  there's nothing to resolve against, and null for a blank input. */
    fun resolve(url: String?): String? {
        val u = url?.trim() ?: return null
        if (u.isEmpty()) return null
        if (u.startsWith("http://") || u.startsWith("https://") || u.startsWith("file:")) {
            return u
        }
        val base = fetchBaseUrl?.trim()?.trimEnd('/') ?: return u
        return UrlResolve.resolve(base, u)
    }
}
