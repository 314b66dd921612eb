/*
 * Renders the API key text field for the current provider, masking the key unless showKey is set.
 * Each edit stores the trimmed key in the provider config and resets the model list, menu and
 * message state held by the caller.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.selbeza.memory.domain.LlmProviderConfig
import com.selbeza.memory.ui.components.LightTextField

@Composable
internal fun LazyItemScope.ApiKeyItem(
    provider: MutableState<LlmProviderConfig>,
    modelOptions: MutableState<List<String>>,
    modelMenu: MutableState<Boolean>,
    message: MutableState<String?>,
    showKey: MutableState<Boolean>
) {
        // Trimming on every change strips surrounding whitespace, so typing or pasting " abc "
        // stores "abc".
        LightTextField(
            label = "API Key",
            value = provider.value.apiKey,
            onValueChange = {
                // A new key invalidates the fetched model list and any previous status message
                provider.value = provider.value.copy(apiKey = it.trim())
                modelOptions.value = emptyList()
                modelMenu.value = false
                message.value = null
            },
            placeholder = "sk-…",
            visualTransformation = if (showKey.value) {
                // Shown in plain text when showKey is true.
                VisualTransformation.None
            } else {
                // Masks the key while showKey is false; the toggle in the supporting slot flips
                // that flag.
                PasswordVisualTransformation()
            },
            supporting = { VisibilityToggleButton(showKey)() }
        )
}
