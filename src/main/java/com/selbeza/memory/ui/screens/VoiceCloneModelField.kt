/*
 * Shows a lazy-list text field bound to shared clone-model state, and each edit writes back into
 * that state.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selbeza.memory.ui.components.LightTextField

internal class VoiceCloneModelField(
    private val voiceCloneModel: androidx.compose.runtime.MutableState<String>
) {
    @Composable
    internal fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        // The fourth argument equals the clone model VoiceVendorRow fills in for Bailian when that
        // state is blank.
        LightTextField(
            "声音复刻模型",
            voiceCloneModel.value,
            remember { { value: String -> voiceCloneModel.value = value } },
            "cosyvoice-v2"
        )
    }
}
