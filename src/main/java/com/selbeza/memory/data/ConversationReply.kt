package com.selbeza.memory.data

/**
 * Only text is required; defaults give no evidence, certain, no notice, not a fallback, not refused.
 */
data class ConversationReply(
    val text: String,
    val evidenceIds: List<String> = emptyList(),
    val uncertain: Boolean = false,
    val notice: String? = null,
    val isFallback: Boolean = false,
    val refused: Boolean = false,
)
