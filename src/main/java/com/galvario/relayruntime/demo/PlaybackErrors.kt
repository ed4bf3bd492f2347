/*
 * Turns a player error code, plus an optional cause text, into a user-facing message with a title,
 * body and two action labels. classify picks a Kind, and messageFor maps that Kind to fixed text.
 */
package com.galvario.relayruntime.demo

object PlaybackErrors {
    enum class Kind {
        DECODER,
        NETWORK,
        FORMAT,
        AUDIO,
        UNKNOWN,
    }

    /**
     * The action labels default to the same two strings for every Kind, because messageFor never
     * overrides them.
     */
    data class Message(
        val kind: Kind,
        val title: String,
        val body: String,
        val primaryAction: String = "Open in external player",
        val secondaryAction: String = "Get VLC",
    ) {
        /**
         * trim only strips the outer space, so a blank title or body leaves no leading or trailing
         * space.
         */
        fun bannerLine(): String = "$title $body".trim()
    }

    const val CODE_IO_NETWORK_CONNECTION_FAILED = 2001
    const val CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002
    const val CODE_IO_BAD_HTTP_STATUS = 2004
    const val CODE_PARSING_CONTAINER_MALFORMED = 3001
    const val CODE_PARSING_CONTAINER_UNSUPPORTED = 3003
    const val CODE_DECODER_INIT_FAILED = 4001
    const val CODE_DECODER_QUERY_FAILED = 4002
    const val CODE_DECODING_FAILED = 4003
    const val CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES = 4004
    const val CODE_DECODING_FORMAT_UNSUPPORTED = 4005

    /**
     * The range checks run first, so a code in 2000..5999 ignores the cause. classify(2002,
     * "decoder") gives NETWORK, while classify(0, "MediaCodec init error") gives DECODER because
     * the lowercased cause matches a hint.
     */
    fun classify(errorCode: Int, causeMessage: String? = null): Message {
        // Null becomes empty and the text is lowercased, so the hint matching ignores case.
        val cause = causeMessage.orEmpty().lowercase()
        val kind = when {
            errorCode in 4000..4999 -> Kind.DECODER
            errorCode in 2000..2999 -> Kind.NETWORK
            errorCode in 3000..3999 -> Kind.FORMAT
            errorCode in 5000..5999 -> Kind.AUDIO
            causeContainsHevcHint(cause) -> Kind.DECODER
            else -> Kind.UNKNOWN
        }
        return messageFor(kind)
    }

    /**
     * The when covers every Kind, so adding a Kind forces a new branch here.
     */
    fun messageFor(kind: Kind): Message = when (kind) {
        Kind.DECODER -> Message(
            kind,
            title = "Can't play in this app",
            body =
                "This phone often lacks HEVC hardware decode for our full-quality MKV. " +
                    "Open the stream in VLC (or another player) instead.",
        )

        Kind.NETWORK -> Message(
            kind,
            title = "Stream didn't load",
            body =
                "Check your connection, then try again. Large titles sometimes need a moment " +
                    "while the stream finishes seeding — wait and retry. You can also open the same URL in an external player.",
        )

        Kind.FORMAT -> Message(
            kind,
            title = "File couldn't be read",
            body =
                "The app couldn't parse this Matroska stream. Open in external player — VLC usually handles it.",
        )

        Kind.AUDIO -> Message(
            kind,
            title = "Audio failed",
            body = "Video may still work in another player. Try Open in external player.",
        )

        Kind.UNKNOWN -> Message(
            kind,
            title = "Playback stopped",
            body = "Try Open in external player. Install VLC if nothing else can open the stream.",
        )
    }

    /**
     * Returns a fixed string with no Message or Kind attached.
     */
    fun shortNoHandlerToast(): String =
        "No app found to open this stream"

    /**
     * This is a plain substring test, so any cause mentioning "decoder" anywhere counts, even
     * within longer words.
     */
    private fun causeContainsHevcHint(cause: String): Boolean = cause.isNotEmpty() &&
        (cause.contains("hevc") ||
            cause.contains("h265") ||
            cause.contains("h.265") ||
            cause.contains("mediacodec") ||
            cause.contains("decoder"))
}
