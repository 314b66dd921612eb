/*
 * Builds the settings row for the language-model connection. The detail and status text depend on
 * LlmMode, and a tap goes to onConfigureModels. In built-in mode the status reflects a server
 * check. Otherwise it comes from the user's own settings.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.runtime.Composable

import com.selbeza.memory.domain.LlmMode
import com.selbeza.memory.domain.LlmSettings
import com.selbeza.memory.domain.ServerModelStatus
import com.selbeza.memory.domain.displayLabel
import com.selbeza.memory.ui.components.LightActionRow

@Composable
internal fun ModelEntry(
    llmSettings: LlmSettings,
    checkingModel: Boolean,
    modelStatus: ServerModelStatus?,
    onConfigureModels: () -> Unit,
) {
    LightActionRow(
        icon = Icons.Default.AutoAwesome,
        title = "大模型连接",
        detail =
            if (llmSettings.mode == LlmMode.BUILT_IN) {
                "内置模型由家谱管理员在网页后台配置，APK 不保存 Key"
            } else {
                "使用你自己保存的兼容 OpenAI 接口"
            },
        status =
            if (llmSettings.mode == LlmMode.BUILT_IN) {
                // The first match wins, so a running check hides any earlier modelStatus, and a
                // null status means nothing could be read.
                when {
                    checkingModel -> "正在检测…"
                    modelStatus == null -> "未能读取状态"
                    // A blank model name adds no suffix: model "x" shows "已配置 · x", while "" shows
                    // only "已配置".
                    modelStatus.configured -> "已配置${modelStatus.model.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()}"
                    else -> "管理员尚未配置"
                }
            } else {
                llmSettings.displayLabel()
            },
        onClick = onConfigureModels,
    )
}
