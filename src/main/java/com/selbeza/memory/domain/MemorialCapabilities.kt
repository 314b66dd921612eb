/*
 * Read-only snapshot of which speech, recognition, voice-clone and digital-human features are
 * configured, plus their model names.
 */
package com.selbeza.memory.domain

/**
 * All fields have defaults, so any omitted flag is false.
 */
data class MemorialCapabilities(
    val speechConfigured: Boolean = false,
    val asrConfigured: Boolean = false,
    val voiceCloneConfigured: Boolean = false,
    val digitalHumanConfigured: Boolean = false,
    val speechModel: String = "",
    val asrModel: String = "",
    val digitalHumanModel: String = "",
)
