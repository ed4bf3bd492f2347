/*
 * One channel listing entry built by parseChannels, with its name already normalized.
 */
package com.sellavik.client

data class FlashbackChatChannel(
    val name: String,
    val topic: String = "",
    val messages: Int = 0,
)
