/*
 * Bundles userText with a MemoriamPerson persona and the recent ChatMessage list as one input.
 */
package com.selbeza.memory.data

data class ConversationRequest(
    val userText: String,
    val persona: MemoriamPerson,
    val recentMessages: List<ChatMessage>,
)
