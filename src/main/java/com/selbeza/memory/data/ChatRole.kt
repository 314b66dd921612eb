/*
 * Marks which side wrote a ChatMessage, either USER or ASSISTANT.
 */
package com.selbeza.memory.data

enum class ChatRole { USER, ASSISTANT }
