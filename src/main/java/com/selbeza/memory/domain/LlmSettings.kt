package com.selbeza.memory.domain

/**
 * The default user provider is the custom preset, with an empty URL, model and key.
 */
data class LlmSettings(
    val mode: LlmMode = LlmMode.BUILT_IN,
    val userProvider: LlmProviderConfig = LlmPresets.custom
) {
    val currentLabel: String
        get() = displayLabel()

    /** The built-in model's name is known only to the server, so BUILT_IN gives "". */
    val currentModel: String
        get() = if (mode == LlmMode.USER) userProvider.model else ""
}
