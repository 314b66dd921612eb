/*
 * Shows two side-by-side cards that pick the voice vendor by writing a vendor id into shared
 * state. The same click also seeds the base URL and both model states.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 选择厂商时，仅为空白的地址与模型填入该厂商的默认值。
@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.VoiceVendorRow(
    voiceVendor: androidx.compose.runtime.MutableState<String>,
    voiceBaseUrl: androidx.compose.runtime.MutableState<String>,
    voiceModel: androidx.compose.runtime.MutableState<String>,
    voiceCloneModel: androidx.compose.runtime.MutableState<String>
) {
    // Both cards take Modifier.weight(1f), so they split the row width equally after the 9 dp gap.
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        // The third argument is true only while voiceVendor holds "bailian", so at most one card
        // is marked at a time.
        ModeCard(
            "阿里百炼",
            "CosyVoice 复刻",
            voiceVendor.value == "bailian",
            remember {
                {
                    // The vendor id is set whatever the other fields hold, so the selection
                    // changes even when every field is already filled.
                    voiceVendor.value = "bailian"
                    if (voiceBaseUrl.value.isBlank()) {
                        voiceBaseUrl.value = "https://dashscope.aliyuncs.com/api/v1"
                    }
                    if (voiceModel.value.isBlank()) {
                        voiceModel.value = "cosyvoice-v2"
                    }
                    if (voiceCloneModel.value.isBlank()) {
                        voiceCloneModel.value = "cosyvoice-v2"
                    }
                }
            },
            Modifier.weight(1f)
        )
        ModeCard(
            "MiniMax",
            "需开通克隆权限",
            voiceVendor.value == "minimax",
            remember {
                {
                    voiceVendor.value = "minimax"
                    if (voiceBaseUrl.value.isBlank()) {
                        voiceBaseUrl.value = "https://api.minimaxi.com/v1"
                    }
                    if (voiceModel.value.isBlank()) {
                        voiceModel.value = "speech-2.8-hd"
                    }
                    if (voiceCloneModel.value.isBlank()) {
                        voiceCloneModel.value = "speech-2.8-hd"
                    }
                }
            },
            Modifier.weight(1f)
        )
    }
}
