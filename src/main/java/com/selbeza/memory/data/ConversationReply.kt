package com.selbeza.memory.data

/**
 * Only text is required; defaults give no evidence, certain, no safety notice.
 */
data class ConversationReply(
    val text: String,
    val evidenceIds: List<String> = emptyList(),
    val uncertain: Boolean = false,
    val safetyNotice: String? = null,
)
