/*
 * Suspending contract that turns one ConversationRequest into one ConversationReply, with no
 * Result wrapper around it.
 */
package com.selbeza.memory.domain

import com.selbeza.memory.data.ConversationReply
import com.selbeza.memory.data.ConversationRequest

interface ConversationEngine {
    suspend fun reply(request: ConversationRequest): ConversationReply
}
