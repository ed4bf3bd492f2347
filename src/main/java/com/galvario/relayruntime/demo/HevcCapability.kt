package com.galvario.relayruntime.demo

import android.media.MediaCodecList
import android.os.Build

/**
 * Device HEVC hardware-decode capability probe.
 */
object HevcCapability {
    data class Report(
        val hevcHardwareDecoder: Boolean,
        val decoderNames: List<String>,
        val apiLevel: Int = Build.VERSION.SDK_INT,
        /** Highest vertical resolution the HEVC hardware decoder reports (e.g. 2160 for 4K). */
        val maxHeight: Int = 0,
    ) {
        /**
         * Lists at most the first two decoder names.
         */
        fun summaryLine(): String = if (hevcHardwareDecoder) {
            "HEVC hardware decode: yes (${decoderNames.take(2).joinToString()})"
        } else {
            "HEVC hardware decode: no — use Open in external player (VLC)"
        }

        /** True if a max height is known and it covers [height]; non-positive heights always pass then. */
        fun canDecodeHeight(height: Int): Boolean = maxHeight > 0 && (height <= 0 || maxHeight >= height)
    }

    @Suppress("DEPRECATION")
    fun probe(): Report {
        val hardware = mutableListOf<String>()
        var maxHeight = 0
        val list = MediaCodecList(MediaCodecList.ALL_CODECS)
        for (info in list.codecInfos) {
            if (info.isEncoder) continue
            val types = info.supportedTypes.map { it.lowercase() }
            // Matching is exact after lowercasing, so only decoders that declare "video/hevc" are
            // considered.
            if (types.none { it == "video/hevc" }) continue
            // A decoder that supports video/hevc but has no "hevc" or "h265" in its name is not
            // counted.
            if (looksHardware(info.name)) {
                hardware.add(info.name)
                // A decoder whose capabilities query throws still counts as hardware but adds no
                // height. maxHeight keeps the largest upper bound over all hardware decoders.
                runCatching {
                    info.getCapabilitiesForType("video/hevc").videoCapabilities
                        ?.supportedHeights?.let { maxHeight = maxOf(maxHeight, it.upper) }
                }
            }
        }
        // A hardware decoder that reports no height is assumed to handle 4K.
        if (hardware.isNotEmpty() && maxHeight <= 0) maxHeight = 2160
        return Report(
            hevcHardwareDecoder = hardware.isNotEmpty(),
            decoderNames = hardware,
            maxHeight = maxHeight,
        )
    }

    /** Keeps only the names that look like hardware HEVC decoders. */
    fun filterHardwareHevcNames(allNames: List<String>): List<String> =
        allNames.filter { looksHardware(it) }

    /** True for names that look like hardware HEVC decoders; false for software decoders. */
    fun looksHardware(codecName: String): Boolean {
        val n = codecName.lowercase()
        // Software exclusions run before the hevc/h265 check. For example, "c2.qti.hevc.decoder"
        // passes, while "c2.android.hevc.decoder" and "omx.google.h265.decoder" do not.
        if (n.contains("android.media.sw")) return false
        if (n.contains("google") && n.contains("sw")) return false
        if (n.startsWith("omx.google.") || n.startsWith("c2.android.")) {
            // Framework software decoders
            if (n.contains("hevc") || n.contains("h265")) return false
        }
        if (n.contains(".sw.") || n.contains("soft")) return false
        return n.contains("hevc") || n.contains("h265")
    }
}
