package com.sellavik.client

/** All of a pairing origin's projects + the slugs it is currently showing. */
data class FlashbackLibrary(
    val projects: List<FlashbackProject>,
    val nowShowingSlugs: List<String> = emptyList(),
)
