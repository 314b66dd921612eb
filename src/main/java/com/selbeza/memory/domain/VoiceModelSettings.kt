package com.selbeza.memory.domain

/**
 * 语音模型设置。
 */
data class VoiceModelSettings(
    val mode: String = "builtin",
    val configured: Boolean = false,
    val provider: String = "bailian",
    val vendor: String = "bailian",
    val baseUrl: String = "",
    val model: String = "",
    val cloneModel: String = "",
    val customConfigured: Boolean = false,
    val platformConfigured: Boolean = false,
    val platformModel: String = "",
    val builtinName: String = "",
    val vendorLabel: String = vendor,
    val hasApiKey: Boolean = false,
)
