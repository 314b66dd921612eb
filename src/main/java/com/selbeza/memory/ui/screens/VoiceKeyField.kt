/*
 * Shows a masked lazy-list field for the voice API key; edits go into shared key state, and the
 * hint follows the voice settings.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.selbeza.memory.ui.components.LightTextField

internal class VoiceKeyField(
    private val voiceKey: androidx.compose.runtime.MutableState<String>,
    private val voiceSettings: androidx.compose.runtime.MutableState<com.selbeza.memory.domain.VoiceModelSettings>
) {
    @Composable
    internal fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        // Reading customConfigured here makes the hint recompose when voiceSettings changes;
        // masking affects only the display, so voiceKey still holds plain text.
        LightTextField(
            "API 密钥",
            voiceKey.value,
            remember { { value: String -> voiceKey.value = value } },
            if (voiceSettings.value.customConfigured) "已配置，留空表示不修改" else "输入自己的声音 API 密钥",
            visualTransformation = PasswordVisualTransformation()
        )
    }
}
