package com.selbeza.memory.domain

/**
 * What the video model screen sends on save and test. A blank apiKey keeps the stored key.
 */
data class VideoModelSettingsRequest(
    val baseUrl: String,
    val model: String,
    val apiKey: String,
)
