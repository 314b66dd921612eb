package com.selbeza.memory.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.selbeza.memory.domain.LlmMode
import com.selbeza.memory.domain.LlmProviderConfig
import com.selbeza.memory.domain.LlmSettings
import com.selbeza.memory.ui.components.EditorField
import com.selbeza.memory.ui.components.LightScreenHeader
import com.selbeza.memory.ui.theme.Paper
import com.selbeza.memory.ui.theme.PaperInk
import com.selbeza.memory.ui.theme.PaperLine
import com.selbeza.memory.ui.theme.PaperMuted
import com.selbeza.memory.ui.theme.PaperSurface
import com.selbeza.memory.ui.theme.ReferenceBlue
import com.selbeza.memory.ui.theme.ReferenceBlueSoft

import kotlinx.coroutines.launch

@Composable
fun LlmSettingsScreen(
    initial: LlmSettings,
    builtInConfigured: Boolean = false,
    builtInModel: String = "",
    builtInStatusKnown: Boolean = true,
    onSave: (LlmSettings) -> Unit,
    onTest: suspend (LlmProviderConfig) -> Result<String>,
    onFetchModels: suspend (LlmProviderConfig) -> Result<List<String>>,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    // Both values are seeded from initial only on first composition. remember has no key, so a
    // later initial passed in does not reset the edits on screen.
    var mode by remember { mutableStateOf(initial.mode) }
    var provider by remember { mutableStateOf(initial.userProvider) }
    var presetMenu by remember { mutableStateOf(false) }
    var showKey by remember { mutableStateOf(false) }
    var testing by remember { mutableStateOf(false) }
    var fetchingModels by remember { mutableStateOf(false) }
    var modelOptions by remember { mutableStateOf<List<String>>(emptyList()) }
    var modelMenu by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // All three fields must hold a non-whitespace character. A key of "   " counts as missing, so
    // Test and Save stay disabled.
    val providerReady = provider.baseUrl.isNotBlank() && provider.model.isNotBlank() && provider.apiKey.isNotBlank()
    // Built-in mode can always be saved. User mode needs a complete provider. Switching modes
    // keeps provider as it is, so typed fields survive a switch to built-in and back.
    val canSave = mode == LlmMode.BUILT_IN || providerReady
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Paper)
            .statusBarsPadding()
    ) {
        LightScreenHeader(title = "大模型连接", onBack = onBack)
        // weight(1f) gives the list the height left under the header, so it scrolls instead of
        // pushing the header off screen.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                Column {
                    Text("选择你的 AI 来源", color = PaperInk, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "增强功能依赖大模型；基础记录、查找和隐私控制始终保持可用。",
                        color = PaperMuted,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            item {
                AppPanel {
                    ModeCard(
                        title = "内置服务",
                        body = "登录归因账号后加入可用名额。",
                        selected = mode == LlmMode.BUILT_IN,
                        onClick = {
                            mode = LlmMode.BUILT_IN
                            message = null
                        }
                    )
                    Spacer(Modifier.height(10.dp))
                    ModeCard(
                        title = "自定义 OpenAI 兼容服务",
                        body = "OpenAI 或其他兼容 Chat Completions 的服务。",
                        selected = mode == LlmMode.USER_API,
                        onClick = {
                            mode = LlmMode.USER_API
                            message = null
                        }
                    )
                }
            }
            if (mode == LlmMode.BUILT_IN) {
                item {
                    AppPanel {
                        Text("内置服务", color = PaperInk, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(8.dp))
                        // The unknown check comes first, so the loading text wins even while
                        // builtInConfigured still holds its default false. A blank builtInModel
                        // shows the server-side fallback wording instead of an empty name.
                        Text(
                            if (!builtInStatusKnown) {
                                "正在读取官方服务配置…"
                            } else if (builtInConfigured) {
                                "已配置官方服务：${builtInModel.ifBlank { "由服务端配置" }}。每日名额随机放入类目间高效执行。"
                            } else {
                                "请先登录归因账号并完成身份校验。名额可用后会自动分配。"
                            },
                            color = PaperMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            } else {
                item {
                    AppPanel {
                        Text("API 服务地址", color = PaperInk, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(8.dp))
                        Box {
                            TextButton(
                                onClick = { presetMenu = true },
                                colors = ButtonDefaults.textButtonColors(contentColor = PaperInk)
                            ) { Text("选择服务商", fontWeight = FontWeight.Bold) }
                            DropdownMenu(expanded = presetMenu, onDismissRequest = { presetMenu = false }) {
                                // Choosing a preset replaces the whole provider, key included.
                                // Fetched model names belonged to the previous service, so the
                                // list and its menu are dropped too. The hint appears only when
                                // the preset brings its own key, asking the user to replace it.
                                LlmPresets.forEach { preset ->
                                    DropdownMenuItem(
                                        text = { Text(preset.name) },
                                        onClick = {
                                            provider = preset
                                            modelOptions = emptyList()
                                            modelMenu = false
                                            presetMenu = false
                                            message = if (preset.apiKey.isBlank()) null else "模型预设已填入；请换成你自己的 API Key。"
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
                item {
                    EditorField(
                        value = provider.baseUrl,
                        onChange = {
                            provider = provider.copy(baseUrl = it)
                            message = null
                        },
                        label = "接口地址",
                        placeholder = "https://api.openai.com/v1",
                        singleLine = true,
                        minLines = 1
                    )
                }
                item {
                    // The picker appears only after a fetch returned at least one model. Choosing
                    // a preset or editing the key empties the list again and hides the picker.
                    if (modelOptions.isNotEmpty()) {
                        Box {
                            TextButton(
                                onClick = { modelMenu = true },
                                colors = ButtonDefaults.textButtonColors(contentColor = PaperInk)
                            ) { Text("选择已获取的模型", fontWeight = FontWeight.Bold) }
                            DropdownMenu(expanded = modelMenu, onDismissRequest = { modelMenu = false }) {
                                modelOptions.forEach { modelName ->
                                    DropdownMenuItem(
                                        text = { Text(modelName) },
                                        onClick = {
                                            provider = provider.copy(model = modelName)
                                            modelMenu = false
                                            message = null
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
                item {
                    EditorField(
                        value = provider.model,
                        onChange = {
                            provider = provider.copy(model = it)
                            message = null
                        },
                        label = "模型名称",
                        placeholder = "gpt-4o-mini",
                        singleLine = true,
                        minLines = 1
                    )
                }
                // The button stays disabled while a fetch runs, so requests do not overlap. It is
                // not gated on providerReady, so a fetch can be tried with incomplete fields and
                // the failure message is shown.
                item {
                    AppPanel {
                        TextButton(
                            enabled = !fetchingModels,
                            onClick = {
                                fetchingModels = true
                                message = null
                                scope.launch {
                                    // The request gets normalized() fields, read from provider
                                    // when the coroutine runs.
                                    onFetchModels(provider.normalized())
                                        .onSuccess { models ->
                                            modelOptions = models
                                            // An empty list is still a success. The user is told
                                            // to type the model name, and no menu is opened.
                                            message = if (models.isEmpty()) {
                                                "服务没有返回可用模型，可手动输入。"
                                            } else {
                                                "已获取 ${models.size} 个可用模型。"
                                            }
                                            if (models.isNotEmpty()) modelMenu = true
                                        }
                                        .onFailure { error ->
                                            message = error.message ?: "获取模型列表失败，请检查 API 服务地址和密钥。"
                                        }
                                    // Runs after either branch, so the button is re-enabled
                                    // whether the fetch succeeded or failed.
                                    fetchingModels = false
                                }
                            },
                            colors = ButtonDefaults.textButtonColors(contentColor = PaperInk)
                        ) {
                            if (fetchingModels) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = reFrameTeal, strokeWidth = 2.dp)
                            } else {
                                Icon(LucideIcon(LucideGlyph.Search), null, modifier = Modifier.size(16.dp), tint = reFrameTeal)
                            }
                            Spacer(Modifier.width(6.dp))
                            Text("从服务获取模型列表", fontWeight = FontWeight.Bold)
                        }
                    }
                }
                item {
                    AppPanel {
                        Text("密钥安全", color = PaperInk, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(8.dp))
                        EditorField(
                            value = provider.apiKey,
                            onChange = {
                                provider = provider.copy(apiKey = it)
                                // A different key may see a different model list
                                modelOptions = emptyList()
                                modelMenu = false
                                message = null
                            },
                            label = "API Key",
                            placeholder = "sk-…",
                            singleLine = true,
                            minLines = 1,
                            visualTransformation = if (showKey) VisualTransformation.None else PasswordVisualTransformation()
                        )
                        // Only the displayed text changes. provider.apiKey holds the same value
                        // whether shown or masked.
                        TextButton(
                            onClick = { showKey = !showKey },
                            colors = ButtonDefaults.textButtonColors(contentColor = PaperMuted)
                        ) { Text(if (showKey) "隐藏" else "显示", fontWeight = FontWeight.Bold) }
                    }
                }
                item {
                    Text(
                        "本机端到端加密保存。删除本应用或 API 后授权立即停用；历史使用记录不会因此移除。",
                        color = PaperMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            item {
                Column {
                    // providerReady already implies canSave, so the test needs only a complete
                    // user provider and no run in progress. It always checks the user provider,
                    // even when built-in mode is selected.
                    Button(
                        enabled = !testing && providerReady && canSave,
                        onClick = {
                            testing = true
                            message = null
                            scope.launch {
                                // Like the fetch, the test sends normalized() fields. The success
                                // text appends whatever string onTest returns.
                                onTest(provider.normalized())
                                    .onSuccess { message = "连接成功：$it" }
                                    .onFailure { message = it.message ?: "连接失败，请检查网络和密钥。" }
                                testing = false
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = PaperSurface, contentColor = PaperInk, disabledContainerColor = PaperSurface.copy(alpha = 0.7f)),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, PaperLine),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        if (testing) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = reFrameTeal, strokeWidth = 2.dp)
                        } else {
                            Icon(LucideIcon(LucideGlyph.Check), null, modifier = Modifier.size(18.dp), tint = reFrameTeal)
                        }
                        Spacer(Modifier.width(6.dp))
                        Text(if (testing) "测试中…" else "测试连接")
                    }
                    Spacer(Modifier.height(8.dp))
                    ReMemorySectionLabel("保存后，已选择的增强功能仅使用明确授权的数据", color = ReMemoryMuted)
                    Spacer(Modifier.height(8.dp))
                    TextButton(
                        enabled = canSave,
                        onClick = { onSave(initial.copy(mode = mode, userProvider = provider)) },
                        colors = ButtonDefaults.textButtonColors(contentColor = if (canSave) reFrameTeal else ReMemoryMuted)
                    ) { Text("保存并返回", fontWeight = FontWeight.Bold) }
                }
            }
            // The readiness bar is tied to the same testing flag as the button spinner, so both
            // disappear together when onTest returns.
            if (testing) {
                item {
                    NeuralReadinessBar(
                        status = "正在校验 API 授权",
                        subline = "不会发送记忆内容；验证通过后再保存。"
                    )
                }
            }
            // Only one status line exists at a time. Every edit, mode switch, fetch and test start
            // clears it, so it always refers to the latest action.
            message?.let { text ->
                item { AppStatusChip(text, reFrameTeal) }
            }
        }
    }
}

/**
 * A selectable card for one mode. selected drives the fill, the border colour and the check icon
 * together.
 */
@Composable
private fun ModeCard(
    title: String,
    body: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clip comes before background and clickable, so the fill and the press ripple share the
    // rounded corners. padding comes after clickable, so the padded area is tappable too.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) ReferenceBlueSoft else PaperSurface)
            .border(1.dp, if (selected) ReferenceBlue else PaperLine, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the free width, which keeps the check icon at the
            // right edge.
            Text(title, color = PaperInk, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            if (selected) {
                Icon(Icons.Default.CheckCircle, null, tint = ReferenceBlue, modifier = Modifier.size(18.dp))
            }
        }
        Text(body, color = PaperMuted, style = MaterialTheme.typography.labelMedium)
    }
}
