/*
 * Shows an editable display-name field for a provider config. Each edit writes a copy with the new
 * name back into the shared provider state and clears the shared message.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selbeza.memory.domain.LlmProviderConfig
import com.selbeza.memory.ui.components.LightTextField

@Composable
internal fun LazyItemScope.ProviderNameItem(
    provider: MutableState<LlmProviderConfig>,
    message: MutableState<String?>,
) {
    // Only the name changes here. Clearing the message drops any earlier notice as soon as the
    // user edits.
    LightTextField(
        label = "显示名称",
        value = provider.value.name,
        onValueChange = {
            provider.value = provider.value.copy(name = it)
            message.value = null
        },
        placeholder = "例如：我的 DeepSeek",
    )
}
