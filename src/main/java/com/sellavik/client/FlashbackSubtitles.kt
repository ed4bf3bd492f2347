package com.sellavik.client

object FlashbackSubtitles {
    /** Label contains enhanced / citation metadata. */
    fun isEnhancedLabel(label: String): Boolean {
        val t = label.lowercase()
        // Case-insensitive substring match, so "Citation (EN)" and "ENHANCED" both count.
        return "enhanced" in t || "citation" in t
    }

    fun looksLikeMatroska(src: String?): Boolean {
        if (src.isNullOrBlank()) return false
        // Substring match, so ".mkv" anywhere counts, e.g. "movie.mkv?token=1". Null or blank
        // sources are never Matroska.
        return ".mkv" in src.lowercase()
    }

    /**
     * For Matroska sources, keep only enhanced sidecar labels.
     */
    fun filterSidecarLabelsForSrc(src: String?, labels: List<String>): List<String> {
        if (!looksLikeMatroska(src)) return labels
        return labels.filter { isEnhancedLabel(it) }
    }

    /**
     * Whether to keep a sidecar track for media at [src].
     * For `.mkv`, only keep enhanced (citation) tracks.
     */
    fun keepSidecarForSrc(
        src: String?,
        label: String,
        sidecarSrc: String = "",
    ): Boolean {
        if (!looksLikeMatroska(src)) return true
        // A plain label is still kept when the sidecar URL itself contains one of the keywords.
        return isEnhancedLabel(label) || isEnhancedLabel(sidecarSrc)
    }

    /**
     * When [preferEnhanced] is true, prefer a label containing citation/enhanced metadata.
     * Otherwise prefer a plain label marked "default", then the first plain label.
     */
    fun preferredIndex(labels: List<String>, preferEnhanced: Boolean): Int {
        if (labels.isEmpty()) return -1
        if (preferEnhanced) {
            val enhanced = labels.indexOfFirst { isEnhancedLabel(it) }
            if (enhanced >= 0) return enhanced
        }
        // Pairs keep the original index so the result points into [labels], not into the filtered
        // list.
        val plainTracks = labels.mapIndexedNotNull { index, label ->
            if (isEnhancedLabel(label)) null else index to label
        }
        // Reached when every label is enhanced and none was preferred, so the caller gets -1, not
        // an enhanced track.
        if (plainTracks.isEmpty()) return -1
        val default = plainTracks.indexOfFirst { it.second.contains("default", ignoreCase = true) }
        // E.g. ["Citation", "English", "French default"] with preferEnhanced false returns 2.
        if (default >= 0) return plainTracks[default].first
        return plainTracks.first().first
    }
}
