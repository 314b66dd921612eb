/*
 * Lays out two equal-width mode cards side by side for the voice source, platform or the user's
 * own key. Tapping a card writes "builtin" or "custom" into voiceMode, and each subtitle comes
 * from a configured flag in voiceSettings.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbeza.memory.domain.VoiceModelSettings

@Composable
fun VoiceModeRow(
    voiceSettings: androidx.compose.runtime.MutableState<VoiceModelSettings>,
    voiceMode: androidx.compose.runtime.MutableState<String>,
) = Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
    // This card is selected for any mode other than "custom", so an empty or unknown value still
    // highlights it, and exactly one card is ever selected.
    ModeCard(
        "平台百炼",
        if (voiceSettings.value.platformConfigured) "可用 · ${voiceSettings.value.platformModel}" else "管理员未配置",
        voiceMode.value != "custom",
        { voiceMode.value = "builtin" },
        Modifier.weight(1f),
    )
    // The subtitle only reports whether a key is saved, not which provider it belongs to.
    ModeCard(
        "我自己的",
        if (voiceSettings.value.customConfigured) "已保存密钥" else "百炼或 MiniMax",
        voiceMode.value == "custom",
        { voiceMode.value = "custom" },
        Modifier.weight(1f),
    )
}
