/*
 * Holds one catalog entry's metadata and derives display text and playback URLs from it. Each
 * stream-URL method first returns its own http(s) override field as is; otherwise it builds a URL
 * from the caller's origin and either an IPFS content id or a media path, with path joining handed
 * to FlashbackCatalog. Blank text fields count as absent, and a null result means there is nothing
 * to play.
 */
package com.sellavik.client

data class FlashbackProject(
    val slug: String,
    val category: String,
    val path: String,
    val title: String,
    val originalTitle: String,
    val status: String,
    val media: String,
    val mediaWeb: String,
    val mediaMobile: String,
    val image: String,
    val blurb: String,
    val subtitlesJson: String = "[]",
    val faneditRuntime: String = "",
    val timeCut: String = "",
    val availableIn: String = "",
    val filmRuntime: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val ipfsCid: String = "",
    val ipfsCidWeb: String = "",
    val ipfsCidMobile: String = "",
    val streamHttps: String = "",
    val streamHttpsWeb: String = "",
    val streamHttpsMobile: String = "",
) {
    /**
     * Joins only the non-blank parts with a middle dot, so runtime "1h50" plus availableIn "EN"
     * gives "edit 1h50 · EN", and all blank gives "".
     */
    fun statsLine(): String = buildList {
        if (faneditRuntime.isNotBlank()) add("edit ${faneditRuntime}")
        if (timeCut.isNotBlank()) add("cut ${timeCut}")
        if (availableIn.isNotBlank()) add(availableIn)
    }.joinToString(" · ")

    /** Prefers an absolute streamHttps URL, then the IPFS gateway, then the media path. */
    fun masterStreamUrl(origin: String): String? {
        val direct = streamHttps.trim()
        // An override without an http or https scheme is ignored, not resolved as a relative path.
        if (direct.startsWith("http://") || direct.startsWith("https://")) return direct
        if (media.isBlank() && ipfsCid.isBlank()) return null
        val base = origin.trim().trimEnd('/')
        val cid = ipfsCid.trim()
        if (cid.isNotEmpty()) return "$base/ipfs/$cid"
        if (media.isBlank()) return null
        return FlashbackCatalog.joinOriginPath(origin, path, media)
    }

    fun webStreamUrl(origin: String): String? {
        val direct = streamHttpsWeb.trim()
        if (direct.startsWith("http://") || direct.startsWith("https://")) return direct
        // The IPFS and media fallback, including its null case, is left to
        // FlashbackCatalog.mediaStreamUrl.
        return FlashbackCatalog.mediaStreamUrl(origin, path, mediaWeb, ipfsCidWeb)
    }

    fun mobileStreamUrl(origin: String): String? {
        val direct = streamHttpsMobile.trim()
        if (direct.startsWith("http://") || direct.startsWith("https://")) return direct
        return FlashbackCatalog.mediaStreamUrl(origin, path, mediaMobile, ipfsCidMobile)
    }

    fun posterUrl(origin: String): String? {
        if (image.isBlank()) return null
        val trimmed = image.trim()
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed
        else FlashbackCatalog.joinOriginPath(origin, trimmed)
    }

    /**
     * IPFS ids and stream overrides are not counted here, only media paths.
     */
    val hasStreamMedia: Boolean
        get() = media.isNotBlank() || mediaWeb.isNotBlank() || mediaMobile.isNotBlank()

    /**
     * Case-insensitive, so "Showing" and "SHOWING" both match.
     */
    val isShowing: Boolean
        get() = status.equals("showing", ignoreCase = true)
}
