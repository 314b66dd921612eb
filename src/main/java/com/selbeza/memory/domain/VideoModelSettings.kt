/*
 * Video model settings, unconfigured and without an API key by default.
 */
package com.selbeza.memory.domain

data class VideoModelSettings(
    val configured: Boolean = false,
    val baseUrl: String = "https://api.minimaxi.com/v1",
    val model: String = "MiniMax-H3",
    val statusText: String = if (configured) "已配置视频模型：$model" else "尚未配置视频模型",
    val hasApiKey: Boolean = false,
)
