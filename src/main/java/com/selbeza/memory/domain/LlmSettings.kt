package com.selbeza.memory.domain

/**
 * The default user provider is the custom preset, with an empty URL, model and key.
 */
data class LlmSettings(
    val mode: LlmMode = LlmMode.BUILT_IN,
    val userProvider: LlmProviderConfig = LlmPresets.custom
)
