/*
 * Shows a lazy-list text field bound to shared base URL state, and each edit writes back into that
 * state.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selbeza.memory.ui.components.LightTextField

internal class VoiceBaseUrlField(
    private val voiceBaseUrl: androidx.compose.runtime.MutableState<String>
) {
    @Composable
    internal fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        // The fourth argument matches the address VoiceVendorRow fills in for Bailian when the URL
        // is blank.
        LightTextField(
            "API 地址",
            voiceBaseUrl.value,
            remember { { value: String -> voiceBaseUrl.value = value } },
            "https://dashscope.aliyuncs.com/api/v1"
        )
    }
}
