/*
 * Turns a ConversationRequest into a ConversationReply; generate suspends, so call it from a
 * coroutine.
 */
package com.selbeza.memory.domain

import com.selbeza.memory.data.ConversationReply
import com.selbeza.memory.data.ConversationRequest

interface LlmProvider {
    suspend fun generate(request: ConversationRequest): ConversationReply
}
