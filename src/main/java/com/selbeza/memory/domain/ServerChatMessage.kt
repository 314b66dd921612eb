package com.selbeza.memory.domain

/** A chat message returned by the server. */
data class ServerChatMessage(
    val id: String,
    val role: String,
    val text: String,
    val createdAt: String,
    val kind: String = "text",
    val durationMs: Int = 0,
    val hasAudio: Boolean = false,
)
