/*
 * One voice chat exchange: transcript, reply text, optional reply audio and error strings that
 * default to empty; replyAudio is a ByteArray, so generated equals and hashCode compare it by
 * reference.
 */
package com.selbeza.memory.domain

data class VoiceChatTurn(
    val chatId: String,
    val transcript: String,
    val replyText: String,
    val replyMessageId: String,
    val replyAudio: ByteArray?,
    val hasReplyAudio: Boolean = false,
    val source: String = "",
    val asrError: String = "",
    val speechError: String = ""
)
