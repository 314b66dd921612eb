package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.VideoModelSettings
import com.selbeza.memory.domain.VideoModelSettingsRequest
import com.selbeza.memory.domain.VoiceModelSettings
import com.selbeza.memory.domain.VoiceModelSettingsRequest
import com.selbeza.memory.ui.components.LightScreenHeader
import com.selbeza.memory.ui.components.LightTextField
import com.selbeza.memory.ui.theme.paper
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperLine
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft
import kotlinx.coroutines.launch

@Composable
fun MediaModelSettingsScreen(
    session: GenealogySession,
    api: GenealogyApiClient,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shared by every button; coroutines launched here are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var voiceMode by remember { mutableStateOf("builtin") }
    var voiceVendor by remember { mutableStateOf("bailian") }
    var voiceBaseUrl by remember { mutableStateOf("https://dashscope.aliyuncs.com/api/v1") }
    var voiceModel by remember { mutableStateOf("cosyvoice-v2") }
    var voiceCloneModel by remember { mutableStateOf("cosyvoice-v2") }
    var voiceKey by remember { mutableStateOf("") }
    var voiceSettings by remember { mutableStateOf(VoiceModelSettings()) }
    var videoBaseUrl by remember { mutableStateOf("https://api.minimaxi.com/v1") }
    var videoModel by remember { mutableStateOf("MiniMax-H3") }
    var videoKey by remember { mutableStateOf("") }
    var videoSettings by remember { mutableStateOf(VideoModelSettings()) }
    val token = session.token

    // Blank mode or vendor from the server fall back to "builtin" and "bailian". Blank base URL,
    // model or clone model leave the current field as it is, so the built-in defaults survive an
    // empty server reply.
    fun applyVoice(value: VoiceModelSettings) {
        voiceSettings = value
        voiceMode = value.mode.ifBlank { "builtin" }
        voiceVendor = value.vendor.ifBlank { "bailian" }
        if (value.baseUrl.isNotBlank()) voiceBaseUrl = value.baseUrl
        if (value.model.isNotBlank()) voiceModel = value.model
        if (value.cloneModel.isNotBlank()) voiceCloneModel = value.cloneModel
    }

    // Unlike applyVoice, this overwrites both fields even when the server value is blank, which
    // leaves the video save button disabled until they are filled in again.
    fun applyVideo(value: VideoModelSettings) {
        videoSettings = value
        videoBaseUrl = value.baseUrl
        videoModel = value.model
    }

    // Calls made while an action is running are ignored. The old message is cleared first. The
    // block's returned string becomes the message on success; on failure the exception message is
    // shown, or a generic fallback when it has none. busy is reset on both paths.
    fun runAction(block: suspend () -> String) {
        if (busy) return
        scope.launch {
            busy = true
            message = null
            runCatching { block() }
                .onSuccess { message = it }
                .onFailure { message = it.message ?: "操作失败" }
            busy = false
        }
    }

    // Reloads whenever the session token changes. Voice and video are fetched one after the other,
    // and each failure is handled on its own, so one can load while the other fails. If both fail,
    // the video error replaces the voice error. loading is cleared in every case.
    LaunchedEffect(token) {
        loading = true
        runCatching { api.voiceModelSettings(session) }
            .onSuccess(::applyVoice)
            .onFailure { message = it.message ?: "读取声音模型设置失败" }
        runCatching { api.videoModelSettings(session) }
            .onSuccess(::applyVideo)
            .onFailure { message = it.message ?: "读取数字人模型设置失败" }
        loading = false
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
            .fillMaxSize()
            .background(paper)
            .statusBarsPadding(),
    ) {
        LightScreenHeader("声音与数字人模型", onBack)
        if (loading) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
            ) {
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                    color = referenceBlue,
                    modifier = Modifier.padding(2.dp),
                )
                Text("正在读取账号模型设置…", color = paperMuted)
            }
        } else {
            // weight(1f) gives the list the height left under the header, so the header stays
            // fixed while the list scrolls.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                contentPadding = PaddingValues(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 32.dp),
                modifier = Modifier.weight(1f),
            ) {
                item {
                    Text("声音模型", color = paperInk, style = MaterialTheme.typography.titleMedium)
                }
                item {
                    Text("边读边播跟随你启用的模式", color = paperMuted, style = MaterialTheme.typography.labelMedium)
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                        // Choosing a card only changes local state; nothing is sent until the
                        // voice save button is pressed.
                        ModeCard(
                            title = "内置模型",
                            body = voiceSettings.builtinName.ifBlank { "内置高品质模型" },
                            selected = voiceMode == "builtin",
                            onClick = { voiceMode = "builtin" },
                            modifier = Modifier.weight(1f),
                        )
                        ModeCard(
                            title = "自定义模型",
                            body = voiceSettings.vendorLabel,
                            selected = voiceMode == "custom",
                            onClick = { voiceMode = "custom" },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                // These fields are hidden in builtin mode, but their current values are still sent
                // on save and test.
                if (voiceMode == "custom") {
                    item { LightTextField(voiceVendor, { voiceVendor = it }, "供应商") }
                    item { LightTextField(voiceBaseUrl, { voiceBaseUrl = it }, "Base URL") }
                    item { LightTextField(voiceModel, { voiceModel = it }, "Model") }
                    item { LightTextField(voiceCloneModel, { voiceCloneModel = it }, "克隆 Model") }
                    item {
                        LightTextField(
                            value = voiceKey,
                            onValueChange = { voiceKey = it },
                            label = if (voiceSettings.hasApiKey) "API Key（留空保留）" else "API Key",
                            sensitive = true,
                        )
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                        Button(
                            enabled = !busy && voiceMode != "custom" || (!busy && voiceBaseUrl.isNotBlank() && voiceModel.isNotBlank() && voiceCloneModel.isNotBlank()),
                            onClick = {
                                runAction {
                                    val value = api.saveVoiceModelSettings(
                                        session,
                                        VoiceModelSettingsRequest(
                                            mode = voiceMode,
                                            vendor = voiceVendor,
                                            baseUrl = voiceBaseUrl,
                                            model = voiceModel,
                                            cloneModel = voiceCloneModel,
                                            apiKey = voiceKey,
                                        ),
                                    )
                                    // The form is refreshed from the server's reply, not from the
                                    // values just typed. The key field is cleared afterwards so a
                                    // saved key is not left on screen or sent again.
                                    applyVoice(value)
                                    voiceKey = ""
                                    "声音模型已保存"
                                }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = referenceBlue,
                                contentColor = Color.White,
                                disabledContainerColor = Color(0xFFCFE0F4),
                                disabledContentColor = Color.White,
                            ),
                            modifier = Modifier.weight(1f),
                        ) { Text(if (busy) "处理中" else "保存声音") }
                        // Testing is allowed with blank fields; whatever is currently typed,
                        // including an empty key, goes to the server.
                        Button(
                            enabled = !busy,
                            onClick = {
                                runAction {
                                    val result = api.testVoiceModelSettings(
                                        session,
                                        VoiceModelSettingsRequest(
                                            mode = voiceMode,
                                            vendor = voiceVendor,
                                            baseUrl = voiceBaseUrl,
                                            model = voiceModel,
                                            cloneModel = voiceCloneModel,
                                            apiKey = voiceKey,
                                        ),
                                    )
                                    // The server's test message is shown as the result even when
                                    // it describes a failed connection. Only a thrown exception
                                    // takes the error path.
                                    result.message
                                }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = paperSurface,
                                contentColor = referenceBlue,
                                disabledContainerColor = Color(0xFFF1F5F9),
                                disabledContentColor = Color(0xFF94A3B8),
                            ),
                            modifier = Modifier.weight(1f),
                        ) { Text("测试连接") }
                    }
                }

                item {
                    Column {
                        Text("数字人模型", color = paperInk, style = MaterialTheme.typography.titleMedium)
                        Text(
                            "生成完成后可网页播放、点头摇头或下载",
                            color = paperMuted,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                item {
                    Text(
                        text = videoSettings.statusText,
                        color = paperMuted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                item {
                    LightTextField(
                        value = videoBaseUrl,
                        onValueChange = { videoBaseUrl = it },
                        label = "MiniMax Base URL",
                    )
                }
                item {
                    LightTextField(
                        value = videoModel,
                        onValueChange = { videoModel = it },
                        label = "Model",
                    )
                }
                item {
                    LightTextField(
                        value = videoKey,
                        onValueChange = { videoKey = it },
                        label = if (videoSettings.hasApiKey) "MiniMax API Key（留空保留）" else "MiniMax API Key",
                        sensitive = true,
                    )
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                        Button(
                            enabled = !busy && videoBaseUrl.isNotBlank() && videoModel.isNotBlank(),
                            onClick = {
                                runAction {
                                    val value = api.saveVideoModelSettings(
                                        session,
                                        VideoModelSettingsRequest(
                                            baseUrl = videoBaseUrl,
                                            model = videoModel,
                                            apiKey = videoKey,
                                        ),
                                    )
                                    // Same order as the voice save: apply the server reply first,
                                    // then clear the typed key.
                                    applyVideo(value)
                                    videoKey = ""
                                    "数字人模型已保存"
                                }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = referenceBlue,
                                contentColor = Color.White,
                                disabledContainerColor = Color(0xFFCFE0F4),
                                disabledContentColor = Color.White,
                            ),
                            modifier = Modifier.weight(1f),
                        ) { Text(if (busy) "处理中" else "保存数字人") }
                        Button(
                            enabled = !busy,
                            onClick = {
                                runAction {
                                    val result = api.testVideoModelSettings(
                                        session,
                                        VideoModelSettingsRequest(
                                            baseUrl = videoBaseUrl,
                                            model = videoModel,
                                            apiKey = videoKey,
                                        ),
                                    )
                                    result.message
                                }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = paperSurface,
                                contentColor = referenceBlue,
                                disabledContainerColor = Color(0xFFF1F5F9),
                                disabledContentColor = Color(0xFF94A3B8),
                            ),
                            modifier = Modifier.weight(1f),
                        ) { Text("测试连接") }
                    }
                }

                // Added as the last list item, so it shows below both sections and the list may
                // need scrolling to reach it.
                message?.let {
                    item {
                        Surface(
                            color = paperSurface,
                            shape = RoundedCornerShape(8.dp),
                            tonalElevation = 0.dp,
                            shadowElevation = 0.dp,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                text = it,
                                color = paperMuted,
                                modifier = Modifier.padding(12.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ModeCard(
    title: String,
    body: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clip comes before background, border and clickable so the fill and the press ripple follow
    // the rounded corners. padding comes last, so the whole card, padding included, responds to
    // taps.
    Column(
        verticalArrangement = Arrangement.spacedBy(3.dp),
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) referenceBlueSoft else paperSurface)
            .border(1.dp, if (selected) referenceBlue else paperLine, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) {
        Text(title, color = paperInk, style = MaterialTheme.typography.titleMedium)
        Text(body, color = paperMuted, style = MaterialTheme.typography.labelMedium)
    }
}
