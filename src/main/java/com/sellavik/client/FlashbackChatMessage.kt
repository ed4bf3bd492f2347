/*
 * One chat line built by parseMessageObject, with a normalized channel and a kind that defaults to
 * privmsg.
 */
package com.sellavik.client

data class FlashbackChatMessage(
    val id: String,
    val ts: String,
    val channel: String,
    val nick: String,
    val kind: String,
    val text: String,
    val local: Boolean = false,
)
