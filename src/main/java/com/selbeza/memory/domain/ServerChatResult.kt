/*
 * Carries one server chat reply: chat id, reply text and source.
 */
package com.selbeza.memory.domain

data class ServerChatResult(
    val chatId: String,
    val replyText: String,
    val source: String
)
