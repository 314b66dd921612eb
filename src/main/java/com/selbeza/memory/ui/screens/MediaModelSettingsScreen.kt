/*
 * Shows and edits an account's voice-model and video-model settings. When the session token is
 * available, both settings are loaded from the API, and then an editable list is rendered. Every
 * form value lives in a remembered MutableState holder seeded with defaults, and applyVoice and
 * applyVideo copy server results into those holders. Both sections share one busy flag and one
 * message slot, so the message at the bottom reflects whichever load or action wrote last.
 * runModelAction is the common launcher for button work: it returns early when busy, clears the
 * message, runs the suspend block, and stores its returned text or the error text.
 */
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
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MediaModelSettingsScreen(
    session: GenealogySession,
    api: GenealogyApiClient,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Button actions launch in this composition-bound scope, so they are cancelled once the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // This is a plain delegated var because only this composable touches it; the other values are
    // MutableState objects so that helper functions can write into them.
    var loading by remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // These defaults stand until the server sends a nonblank value; applyVoice replaces the base
    // URL and the two model names only when the server's value is nonblank.
    val voiceMode = remember { mutableStateOf("builtin") }
    val voiceVendor = remember { mutableStateOf("bailian") }
    val voiceBaseUrl = remember { mutableStateOf("https://dashscope.aliyuncs.com/api/v1") }
    val voiceModel = remember { mutableStateOf("cosyvoice-v2") }
    val voiceCloneModel = remember { mutableStateOf("cosyvoice-v2") }
    // Loading never fills this key, because applyVoice has no key parameter, so the field starts
    // empty after every load.
    val voiceKey = remember { mutableStateOf("") }
    val voiceSettings = remember { mutableStateOf(VoiceModelSettings()) }
    val videoBaseUrl = remember { mutableStateOf("https://api.minimaxi.com/v1") }
    val videoModel = remember { mutableStateOf("MiniMax-H3") }
    val videoKey = remember { mutableStateOf("") }
    val videoSettings = remember { mutableStateOf(VideoModelSettings()) }
    val token = session.token

    // The effect is keyed on the token, so a new token reruns both loads and shows the spinner
    // again. The loads run one after the other. A voice failure does not stop the video load, and
    // if both fail, the video error text overwrites the voice one.
    LaunchedEffect(token) {
        loading = true
        runCatching { api.voiceModelSettings(session) }
            .onSuccess { applyVoice(voiceSettings, voiceMode, voiceVendor, voiceBaseUrl, voiceModel, voiceCloneModel, it) }
            .onFailure { message.value = it.message ?: "读取声音模型设置失败" }
        runCatching { api.videoModelSettings(session) }
            .onSuccess { applyVideo(videoSettings, videoBaseUrl, videoModel, it) }
            .onFailure { message.value = it.message ?: "读取数字人模型设置失败" }
        // The spinner always clears because runCatching swallows both failures; the form then
        // appears with whatever defaults were not replaced.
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
            // The list is rebuilt from the current state values, so changing voiceMode or message
            // adds or removes items on the next recomposition.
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
                item { VoiceModeRow(voiceSettings, voiceMode) }
                // The vendor, URL, model and key fields appear only when the mode is exactly
                // "custom". Any other mode, including the "builtin" default, shows just the mode
                // row and the buttons.
                if (voiceMode.value == "custom") {
                    item { VoiceVendorRow(voiceVendor, voiceBaseUrl, voiceModel, voiceCloneModel) }
                    item { with(VoiceBaseUrlField(voiceBaseUrl)) { Content() } }
                    item { with(VoiceModelField(voiceModel)) { Content() } }
                    item { with(VoiceCloneModelField(voiceCloneModel)) { Content() } }
                    item { with(VoiceKeyField(voiceKey, voiceSettings)) { Content() } }
                }
                item {
                    // The buttons receive every voice holder plus the shared busy and message
                    // states, so an action can read the current form values and report its outcome
                    // in the same slot the loads use.
                    VoiceModelButtons(
                        scope, api, session, voiceVendor, voiceBaseUrl, voiceModel, voiceCloneModel, voiceKey, voiceMode,
                        voiceSettings, busy, message,
                    ).invoke(this)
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
                item(content = configuredStatusItem(videoSettings))
                item(content = baseUrlFieldItem(videoBaseUrl))
                item { VideoModelFieldItem(videoModel) }
                item { VideoKeyFieldItem(videoKey, videoSettings) }
                item {
                    // The video buttons share the same busy state as the voice buttons, so an
                    // action in flight in either section blocks new actions from both.
                    with(VideoModelButtons(scope, api, session, videoBaseUrl, videoModel, videoKey, busy, message, videoSettings)) {
                        invoke()
                    }
                }

                // The message is the last list item; a null message removes it entirely.
                message.value?.let {
                    item { with(MediaModelMessageItem(it)) { invoke() } }
                }
            }
        }
    }
}

internal fun applyVoice(
    voiceSettings: MutableState<VoiceModelSettings>,
    voiceMode: MutableState<String>,
    voiceVendor: MutableState<String>,
    voiceBaseUrl: MutableState<String>,
    voiceModel: MutableState<String>,
    voiceCloneModel: MutableState<String>,
    value: VoiceModelSettings,
) {
    voiceSettings.value = value
    voiceMode.value = value.mode.ifBlank { "builtin" }
    voiceVendor.value = value.vendor.ifBlank { "bailian" }
    if (value.baseUrl.isNotBlank()) voiceBaseUrl.value = value.baseUrl
    if (value.model.isNotBlank()) voiceModel.value = value.model
    if (value.cloneModel.isNotBlank()) voiceCloneModel.value = value.cloneModel
}

// Unlike applyVoice, this overwrites both fields even when the server value is blank.
internal fun applyVideo(
    videoSettings: MutableState<VideoModelSettings>,
    videoBaseUrl: MutableState<String>,
    videoModel: MutableState<String>,
    value: VideoModelSettings,
) {
    // The whole object is kept because the status item and the key field read it, apart from the
    // two editable strings.
    videoSettings.value = value
    videoBaseUrl.value = value.baseUrl
    videoModel.value = value.model
}

/**
 * The block returns the success text to show, so each caller decides its own confirmation wording.
 */
internal fun runModelAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    block: suspend () -> String,
) {
    // This reads busy at call time and launches nothing while an earlier action is still marked
    // busy.
    if (busy.value) return
    scope.launch {
        busy.value = true
        // Clearing the message first means an older result or error does not stay on screen while
        // the new action runs.
        message.value = null
        runCatching { block() }
            .onSuccess { message.value = it }
            .onFailure { message.value = it.message ?: "操作失败" }
        // busy is reset after success and failure alike, because runCatching catches exceptions
        // thrown by the block.
        busy.value = false
    }
}
