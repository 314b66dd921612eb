package com.selbeza.memory.domain

/**
 * enabled defaults to true; the presets never set it, so all start enabled.
 */
data class LlmProviderConfig(
    val id: String,
    val name: String,
    val baseUrl: String,
    val model: String,
    val apiKey: String,
    val enabled: Boolean = true
) {
    /** Trims every text field and drops trailing '/' from baseUrl, so paths can be appended. */
    fun normalized(): LlmProviderConfig = copy(
        id = id.trim(),
        name = name.trim(),
        baseUrl = baseUrl.trim().trimEnd('/'),
        model = model.trim(),
        apiKey = apiKey.trim(),
    )
}
