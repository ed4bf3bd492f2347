/*
 * Turns a project's stream URLs into an ordered list of playback choices: master first, then
 * 1080p, then 720p, skipping any the project does not provide. Each choice keeps the matching IPFS
 * CID unless its URL is a direct HTTP link, and resolveLocalPlayUrl later turns a CID into a
 * gateway URL through IpfsSession. preferredIndex picks the starting choice, and nextIndex steps
 * down the list when playback falls back.
 */
package com.sellavik.client

/**
 * Quality ladder:
 * 1. Original master file (4K HEVC or MKV)
 * 2. Web 1080p H.264
 * 3. Mobile 720p H.264 — smallest fallback
 */
object FlashbackStreamLadder {
    enum class Kind { MASTER, WEB, MOBILE }

    data class Option(
        val kind: Kind,
        val label: String,
        val url: String,
        /** IPFS CID; empty when [url] is a direct HTTP(S) link. */
        val cid: String = "",
    )

    /**
     * A URL containing /ipfs/ counts as IPFS even over HTTPS, so its CID is kept and playback is
     * routed through IpfsSession.
     */
    private fun isDirectHttps(url: String): Boolean {
        val u = url.trim()
        return (u.startsWith("http://") || u.startsWith("https://")) &&
            !u.contains("/ipfs/")
    }

    fun options(project: FlashbackProject, origin: String): List<Option> {
        val out = ArrayList<Option>(3)
        project.masterStreamUrl(origin)?.let { url ->
            val label = when {
                // Heights of 2000 or more get the 4K label; otherwise availableIn, if set, names
                // the master.
                project.height >= 2000 -> "Full quality (4K HEVC)"
                project.availableIn.isNotBlank() -> project.availableIn
                else -> "Full quality (MKV)"
            }
            out.add(
                Option(
                    Kind.MASTER,
                    label,
                    url,
                    cid = if (isDirectHttps(url)) "" else project.ipfsCid.trim(),
                ),
            )
        }
        project.webStreamUrl(origin)?.let { url ->
            out.add(
                Option(
                    Kind.WEB,
                    "1080p (H.264)",
                    url,
                    cid = if (isDirectHttps(url)) "" else project.ipfsCidWeb.trim(),
                ),
            )
        }
        project.mobileStreamUrl(origin)?.let { url ->
            out.add(
                Option(
                    Kind.MOBILE,
                    "720p (H.264)",
                    url,
                    cid = if (isDirectHttps(url)) "" else project.ipfsCidMobile.trim(),
                ),
            )
        }
        return out
    }

    /** Direct URL when there is no CID, otherwise the IPFS gateway URL (null while IPFS is not ready). */
    fun resolveLocalPlayUrl(option: Option): String? {
        val cid = option.cid.trim()
        if (cid.isEmpty()) return option.url
        if (!IpfsSession.isReady()) return null
        return IpfsSession.gatewayUrl(cid)
    }

    /**
     * The master is chosen only when the device reports an HEVC limit and the master height is
     * unknown or within it. With a limit of 2160 and a master of 2160 the master is picked; with a
     * limit of 1080 the web entry is picked. Empty input gives -1.
     */
    fun preferredIndex(options: List<Option>, maxHevcHeight: Int, masterHeight: Int): Int {
        if (options.isEmpty()) return -1
        val master = options.indexOfFirst { it.kind == Kind.MASTER }
        if (master >= 0) {
            if (maxHevcHeight > 0 && (masterHeight <= 0 || maxHevcHeight >= masterHeight)) {
                return master
            }
        }
        options.indexOfFirst { it.kind == Kind.WEB }.takeIf { it >= 0 }?.let { return it }
        options.indexOfFirst { it.kind == Kind.MOBILE }.takeIf { it >= 0 }?.let { return it }
        return 0
    }

    fun nextIndex(options: List<Option>, currentIndex: Int): Int {
        // With no current choice, passing zero limits makes preferredIndex skip the master and
        // start at web or mobile; past the last entry, -1 signals nothing is left.
        if (currentIndex < 0) return preferredIndex(options, 0, 0)
        val next = currentIndex + 1
        return if (next in options.indices) next else -1
    }
}
