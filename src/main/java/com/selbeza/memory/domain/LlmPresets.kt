/*
 * Holds fixed provider configurations the user can choose from; each preset has an id, a display
 * name, a base URL and a default model.
 */
package com.selbeza.memory.domain

object LlmPresets {
    val deepSeek = LlmProviderConfig("deepseek", "DeepSeek", "https://api.deepseek.com/v1", "deepseek-chat", "")
    val qwen = LlmProviderConfig("qwen", "通义千问", "https://dashscope.aliyuncs.com/compatible-mode/v1", "qwen-plus", "")
    val zhipu = LlmProviderConfig("zhipu", "智谱 GLM", "https://open.bigmodel.cn/api/paas/v4", "glm-4-flash", "")
    val moonshot = LlmProviderConfig("moonshot", "Kimi / Moonshot", "https://api.moonshot.cn/v1", "moonshot-v1-8k", "")
    val siliconFlow = LlmProviderConfig("siliconflow", "硅基流动", "https://api.siliconflow.cn/v1", "Qwen/Qwen2.5-7B-Instruct", "")
    val miniMax = LlmProviderConfig("minimax", "MiniMax", "https://api.minimaxi.com/v1", "MiniMax-M3.1-Flash", "")
    /**
     * Base URL and model are blank, so the user must fill them in; LlmSettings also uses this
     * preset as its default userProvider.
     */
    val custom = LlmProviderConfig("custom", "自定义", "", "", "")
    /**
     * All seven presets in a fixed order, with custom last.
     */
    val userPresets: List<LlmProviderConfig> = listOf(deepSeek, qwen, zhipu, moonshot, siliconFlow, miniMax, custom)
}
