/*
 * Shows a provider picker. A bordered row shows the name of the current preset and opens a
 * dropdown that lists the user presets. Choosing a preset replaces the whole provider config,
 * empties the model options, closes both menus and sets or clears the message. The caller owns all
 * of this state through MutableState holders. These items only read and write them, and the
 * presetMenu flag alone controls whether the dropdown is shown.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.selbeza.memory.domain.LlmPresets
import com.selbeza.memory.domain.LlmProviderConfig
import com.selbeza.memory.ui.theme.PaperInk
import com.selbeza.memory.ui.theme.PaperLine
import com.selbeza.memory.ui.theme.PaperMuted
import com.selbeza.memory.ui.theme.PaperSurface

@Composable
internal fun LazyItemScope.ProviderSelectorItem(
    presetMenu: MutableState<Boolean>,
    provider: MutableState<LlmProviderConfig>,
    modelOptions: MutableState<List<String>>,
    modelMenu: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("服务商", color = PaperInk, style = MaterialTheme.typography.labelLarge)
        // The Box is the parent of both the row and the DropdownMenu, so the menu is positioned at
        // the row.
        Box {
            // A tap anywhere on the row only sets presetMenu to true. The DropdownMenu below reads
            // that flag to open.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(PaperSurface)
                    .border(1.dp, PaperLine, RoundedCornerShape(8.dp))
                    .clickable { presetMenu.value = true }
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label is found by matching id against the user presets, not by the config's
                // own name. An id that matches no preset shows "自定义" instead.
                Text(
                    LlmPresets.userPresets.firstOrNull { it.id == provider.value.id }?.name ?: "自定义",
                    modifier = Modifier.weight(1f),
                    color = PaperInk,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Icon(Icons.Default.ExpandMore, contentDescription = null, tint = PaperMuted)
            }
            // Dismissing by tapping outside only closes the menu and leaves the provider
            // untouched.
            DropdownMenu(
                expanded = presetMenu.value,
                onDismissRequest = { presetMenu.value = false },
            ) {
                PresetMenuContent(provider, presetMenu, modelOptions, modelMenu, message)
            }
        }
    }
}

@Composable
private fun PresetMenuContent(
    provider: MutableState<LlmProviderConfig>,
    presetMenu: MutableState<Boolean>,
    modelOptions: MutableState<List<String>>,
    modelMenu: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // A pick replaces the whole config with the preset, so earlier edits are lost. It clears the
    // old model options and closes the model menu. If the preset carries a non-blank key, the
    // message asks the user to replace it with their own.
    LlmPresets.userPresets.forEach { preset ->
        DropdownMenuItem(
            text = { Text(preset.name) },
            onClick = {
                provider.value = preset
                modelOptions.value = emptyList()
                modelMenu.value = false
                presetMenu.value = false
                message.value = if (preset.apiKey.isBlank()) null else "模型预设已填入；请换成你自己的 API Key。"
            }
        )
    }
}
