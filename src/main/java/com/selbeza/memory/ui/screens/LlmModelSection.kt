/*
 * Shows the model-picker part of an LLM provider form: a button that fetches the upstream model
 * list, a dropdown of the fetched names, and a hint line. The click handler, the launched
 * FetchModelsTask coroutine and DropdownModelItems pass data to each other only by writing the
 * MutableState holders supplied from outside. Each fetch follows one order: the click sets
 * fetchingModels and clears the menu and message, then the coroutine fills modelOptions and
 * message, opens the menu if any models came back, and clears fetchingModels.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbeza.memory.domain.LlmProviderConfig
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.theme.paperMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The scope launches fetches that can outlast a recomposition. Every other parameter is a state
 * holder shared with the caller, which sees the selection, options and messages through them.
 */
internal class LlmModelSection(
    private val scope: CoroutineScope,
    private val onFetchModels: suspend (LlmProviderConfig) -> Result<List<String>>,
    private val fetchingModels: MutableState<Boolean>,
    private val modelOptions: MutableState<List<String>>,
    private val provider: MutableState<LlmProviderConfig>,
    private val modelMenu: MutableState<Boolean>,
    private val message: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // TopStart alignment anchors the dropdown at the button's corner.
            Box(contentAlignment = Alignment.TopStart) {
                // The label follows the state. It shows progress text while fetching, otherwise
                // the option count when options exist (three names give a label with 3), otherwise
                // the fetch prompt. The button stays disabled until baseUrl and apiKey are
                // non-blank, and while a fetch is running.
                LightOutlinedButton(
                    text = if (fetchingModels.value) "获取中…" else if (modelOptions.value.isNotEmpty()) "已获取 ${modelOptions.value.size} 个模型" else "从上游获取模型",
                    onClick = remember(scope, onFetchModels) {
                        {
                            // Ignore clicks while a fetch is already running
                            if (!fetchingModels.value) {
                                // Setting the flag first makes a repeated click wait on the guard.
                                // Closing the menu and clearing the message keep the old list and
                                // status from showing during the new request.
                                fetchingModels.value = true
                                modelMenu.value = false
                                message.value = null
                                scope.launch(
                                    block = FetchModelsTask(onFetchModels, provider, modelOptions, message, modelMenu, fetchingModels),
                                )
                            }
                        }
                    },
                    icon = Icons.Default.Refresh,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = provider.value.baseUrl.isNotBlank() && provider.value.apiKey.isNotBlank() && !fetchingModels.value,
                )
                // Only FetchModelsTask opens this menu, after a non-empty result. Dismissal, a
                // selection or a new fetch closes it.
                DropdownMenu(
                    expanded = modelMenu.value,
                    onDismissRequest = remember { { modelMenu.value = false } },
                ) { DropdownModelItems(modelOptions, provider, modelMenu, message) }
            }
            Text("填写 API 地址和 Key 后，可直接读取上游模型列表并选择；获取失败时仍可手动输入模型名称。", style = MaterialTheme.typography.labelMedium, color = paperMuted)
        }
    }
}

@Composable
private fun DropdownModelItems(
    modelOptions: MutableState<List<String>>,
    provider: MutableState<LlmProviderConfig>,
    modelMenu: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // Choosing a name replaces only the model field of provider and keeps baseUrl and apiKey.
    modelOptions.value.forEach { modelName ->
        DropdownMenuItem(
            text = { Text(modelName) },
            onClick = {
                provider.value = provider.value.copy(model = modelName)
                modelMenu.value = false
                message.value = null
            }
        )
    }
}

// The fetch run by the button: the request gets normalized() fields, read from provider when the
// coroutine runs.
private fun FetchModelsTask(
    onFetchModels: suspend (LlmProviderConfig) -> Result<List<String>>,
    provider: MutableState<LlmProviderConfig>,
    modelOptions: MutableState<List<String>>,
    message: MutableState<String?>,
    modelMenu: MutableState<Boolean>,
    fetchingModels: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    onFetchModels(provider.value.normalized())
        .onSuccess { models ->
            modelOptions.value = models
            // An empty list still replaces modelOptions, so the label goes back to the prompt and
            // the menu stays closed. The user can then type a name by hand.
            message.value = if (models.isEmpty()) {
                "服务没有返回可用模型，可手动输入。"
            } else {
                "已获取 ${models.size} 个可用模型。"
            }
            if (models.isNotEmpty()) modelMenu.value = true
        }
        .onFailure { error ->
            message.value = "获取模型失败：${error.message ?: "请检查 API 服务地址和密钥。"}"
        }
    fetchingModels.value = false
}
