/*
 * Renders the row of test and save buttons for the model settings screen, reading and writing
 * state held by the caller. The test button runs onTest in the given coroutine scope against the
 * current provider and writes the result or error text into message. While it runs, the testing
 * flag shows progress and blocks overlapping runs. The save button builds settings from initial
 * with the chosen mode and provider, passes them to onSave and sets a confirmation message.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbeza.memory.domain.LlmMode
import com.selbeza.memory.domain.LlmProviderConfig
import com.selbeza.memory.domain.LlmSettings
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.components.LightPrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Both buttons write the same caller-owned message state, so a test result and a save notice
 * overwrite each other and the later write is what stays shown.
 */
@Composable
internal fun LazyItemScope.ActionsItem(
    providerReady: Boolean,
    scope: CoroutineScope,
    onTest: suspend (LlmProviderConfig) -> Result<String>,
    onSave: (LlmSettings) -> Unit,
    initial: LlmSettings,
    canSave: Boolean,
    testing: MutableState<Boolean>,
    mode: MutableState<LlmMode>,
    message: MutableState<String?>,
    provider: MutableState<LlmProviderConfig>
) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Enabled only in USER mode, when the provider is ready and no test is in
                // progress; the label switches to a progress text while testing is true.
                LightOutlinedButton(
                    text = if (testing.value) "测试中…" else "测试连接",
                    onClick = {
                        // Ignore repeated clicks while a test is still running
                        if (!testing.value) {
                            // Set before launching so the click guard and the enabled check both
                            // see the running state at once.
                            testing.value = true
                            // Clearing the old message keeps a stale result from showing while the
                            // new test runs.
                            message.value = null
                            scope.launch {
                                // A success string is shown as returned; a failure shows the
                                // exception message after a fixed prefix, or a fallback text when
                                // that message is null.
                                message.value = onTest(provider.value)
                                    .fold(
                                        onSuccess = { it },
                                        onFailure = { "连接失败：${it.message ?: "未知错误"}" }
                                    )
                                // Reset only after the result is stored, which re-enables the
                                // button.
                                testing.value = false
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.CheckCircle,
                    enabled = mode.value == LlmMode.USER && providerReady && !testing.value
                )
                // Fields of initial other than mode and userProvider are kept unchanged in the
                // saved settings.
                LightPrimaryButton(
                    text = "保存",
                    onClick = {
                        onSave(initial.copy(mode = mode.value, userProvider = provider.value))
                        message.value = "已保存当前用户的模型设置"
                    },
                    modifier = Modifier.weight(1f),
                    enabled = canSave
                )
            }
}
