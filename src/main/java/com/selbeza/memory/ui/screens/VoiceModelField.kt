/*
 * Shows a lazy-list text field bound to shared speech-synthesis model state, and each edit writes
 * back into that state.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selbeza.memory.ui.components.LightTextField

internal class VoiceModelField(
    private val voiceModel: androidx.compose.runtime.MutableState<String>
) {
    @Composable
    internal fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        // The fourth argument equals VoiceVendorRow's Bailian default for a blank model.
        LightTextField(
            "语音合成模型",
            voiceModel.value,
            remember { { value: String -> voiceModel.value = value } },
            "cosyvoice-v2"
        )
    }
}
