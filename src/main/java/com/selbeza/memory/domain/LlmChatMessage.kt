package com.selbeza.memory.domain

/**
 * One message of an OpenAI-compatible chat: role is "system", "user" or "assistant".
 */
data class LlmChatMessage(
    val role: String,
    val content: String,
)
