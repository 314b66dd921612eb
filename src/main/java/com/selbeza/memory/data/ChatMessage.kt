/*
 * Describes one chat entry with its role and text; every other field has a default: no evidence,
 * certain, no notice, TEXT kind, no audio, zero duration.
 */
package com.selbeza.memory.data

data class ChatMessage(
    val id: String,
    val role: ChatRole,
    val text: String,
    val evidenceIds: List<String> = emptyList(),
    val uncertain: Boolean = false,
    val notice: String? = null,
    val time: String = "刚刚",
    val kind: ChatMessageKind = ChatMessageKind.TEXT,
    val audio: ByteArray? = null,
    val durationMs: Int = 0,
)
