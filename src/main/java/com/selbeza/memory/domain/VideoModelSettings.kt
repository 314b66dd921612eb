package com.selbeza.memory.domain

/**
 * configured starts false even though baseUrl and model have non-empty defaults.
 */
data class VideoModelSettings(
    val configured: Boolean = false,
    val baseUrl: String = "https://api.minimaxi.com/v1",
    val model: String = "MiniMax-H3"
)
