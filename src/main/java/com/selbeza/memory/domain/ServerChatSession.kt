/*
 * Describes a server chat session; only chatId is required, and every other field defaults to an
 * empty string.
 */
package com.selbeza.memory.domain

data class ServerChatSession(
    val chatId: String,
    val personaId: String = "",
    val memberId: String = "",
    val viewerMemberId: String = "",
    val relationshipLabel: String = "",
    val viewerLabel: String = "",
    val relationshipText: String = "",
    val viewerMemberName: String = ""
)
