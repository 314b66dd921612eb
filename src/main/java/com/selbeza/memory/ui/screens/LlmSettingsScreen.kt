/*
 * Renders a settings form where the user picks either the built-in model service or their own
 * provider endpoint, edits that provider's connection fields, and then tests or saves the result.
 * Screen state lives in remembered mutable states seeded from `initial`. Every field edit replaces
 * the provider config with a copy holding the one changed value and clears the status message. The
 * selected mode decides which items the lazy list builds, and readiness flags recomputed on each
 * recomposition gate the action row. Helper items receive these same state holders, so their edits
 * flow back into this list.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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

/**
 * Test and model-list requests are suspend callbacks that run in this screen's coroutine scope.
 * Saving hands the finished LlmSettings to the caller rather than persisting it here.
 */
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
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // slow test or fetch cannot update state after the user goes back.
    val scope = rememberCoroutineScope()
    // `remember` has no key, so a new `initial` passed on a later recomposition does not reset
    // these values. Only a fresh entry into composition re-reads it.
    val mode = remember { mutableStateOf(initial.mode) }
    val provider = remember { mutableStateOf(initial.userProvider) }
    val presetMenu = remember { mutableStateOf(false) }
    val showKey = remember { mutableStateOf(false) }
    val testing = remember { mutableStateOf(false) }
    val fetchingModels = remember { mutableStateOf(false) }
    val modelOptions = remember { mutableStateOf<List<String>>(emptyList()) }
    val modelMenu = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // All three fields must hold non-whitespace text, while the provider name is not checked. For
    // example, an API key of "  " counts as blank, so the provider is not ready.
    val providerReady = provider.value.baseUrl.isNotBlank() && provider.value.model.isNotBlank() && provider.value.apiKey.isNotBlank()
    // In built-in mode the provider fields are ignored, so saving is allowed even while they are
    // empty.
    val canSave = mode.value == LlmMode.BUILT_IN || providerReady
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Paper)
            .statusBarsPadding()
    ) {
        LightScreenHeader(title = "大模型连接", onBack = onBack)
        // The weight lets the list fill the height left under the header and scroll within it.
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
            item { LlmModeCardsItem(mode, message) }
            // Switching mode only changes which items are built. The provider state stays in its
            // remembered holder, so typed values reappear when the user switches back.
            if (mode.value == LlmMode.BUILT_IN) {
                item {
                    AppPanel {
                        Text("内置服务", color = PaperInk, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(8.dp))
                        // The cases are checked in order: an unknown status wins over everything
                        // else. A configured service shows its model, or a fallback phrase when
                        // `builtInModel` is blank. Because `builtInStatusKnown` defaults to true,
                        // callers that omit it go straight to the configured check.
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
                item { ProviderSelectorItem(presetMenu, provider, modelOptions, modelMenu, message) }
                item { ProviderNameItem(provider, message) }
                // Clearing the message on each edit keeps an earlier test result from appearing to
                // describe the changed values.
                item {
                    EditorField(
                        value = provider.value.baseUrl,
                        onChange = {
                            provider.value = provider.value.copy(baseUrl = it)
                            message.value = null
                        },
                        label = "接口地址",
                        placeholder = "https://api.openai.com/v1",
                        singleLine = true,
                        minLines = 1
                    )
                }
                item {
                    EditorField(
                        value = provider.value.model,
                        onChange = {
                            provider.value = provider.value.copy(model = it)
                            message.value = null
                        },
                        label = "模型名称",
                        placeholder = "gpt-4o-mini",
                        singleLine = true,
                        minLines = 1
                    )
                }
                // LlmModelSection's return value is itself invoked with this item's scope, so the
                // section's content is emitted inside this list item.
                item { LlmModelSection(scope, onFetchModels, fetchingModels, modelOptions, provider, modelMenu, message)(this) }
                item { ApiKeyItem(provider, modelOptions, modelMenu, message, showKey) }
                item {
                    Text(
                        "本机端到端加密保存。删除本应用或 API 后授权立即停用；历史使用记录不会因此移除。",
                        color = PaperMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Both `providerReady` and `canSave` are passed, so the action row can gate testing on
            // the provider fields separately from saving in either mode.
            item { ActionsItem(providerReady, scope, onTest, onSave, initial, canSave, testing, mode, message, provider) }
            // The readiness note is tied to the same testing flag as the button label, so both
            // change back together when onTest returns.
            if (testing.value) {
                // This note appears only while `testing` is true.
                item {
                    LlmMessageItem("正在校验 API 授权\n不会发送记忆内容；验证通过后再保存。")
                }
            }
            // The message item is appended last and shows whenever a message is set, so it can sit
            // below the testing note.
            message.value?.let { text ->
                item { LlmMessageItem(text) }
            }
        }
    }
}

/**
 * A tappable selection card: being selected changes its fill, its border colour and adds a check
 * icon. The whole padded card responds to clicks.
 */
@Composable
internal fun ModeCard(
    title: String,
    body: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Clipping comes before the background and the click modifier, so both the fill and the press
    // feedback stay inside the rounded shape. Padding is applied last, which keeps the padded area
    // inside the clickable region.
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
            // The weight pushes the check icon to the trailing edge. The icon has no content
            // description, so it is treated as decoration.
            Text(title, color = PaperInk, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            if (selected) {
                Icon(Icons.Default.CheckCircle, null, tint = ReferenceBlue, modifier = Modifier.size(18.dp))
            }
        }
        Text(body, color = PaperMuted, style = MaterialTheme.typography.labelMedium)
    }
}

/** The rounded, outlined surface that groups one part of the form. */
@Composable
private fun AppPanel(content: @Composable ColumnScope.() -> Unit) {
    // Padding follows the border, so the content is inset inside the outline rather than drawn
    // over it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(PaperSurface)
            .border(1.dp, PaperLine, RoundedCornerShape(8.dp))
            .padding(14.dp),
        content = content
    )
}
