package com.selbeza.memory.domain

/**
 * What the voice model screen sends on save and test. A blank apiKey keeps the stored key.
 */
data class VoiceModelSettingsRequest(
    val mode: String,
    val vendor: String,
    val baseUrl: String,
    val model: String,
    val cloneModel: String,
    val apiKey: String,
)
