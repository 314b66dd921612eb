/*
 * The two kinds a ChatMessage can have; ChatMessage.kind defaults to TEXT.
 */
package com.selbeza.memory.data

enum class ChatMessageKind { TEXT, VOICE }
