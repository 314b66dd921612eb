package com.selbeza.memory.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.CallMode
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.ui.components.PortraitArt
import com.selbeza.memory.ui.media.CameraPreview
import com.selbeza.memory.ui.media.MemoryVideo
import com.selbeza.memory.ui.theme.copper
import com.selbeza.memory.ui.theme.deepSurface
import com.selbeza.memory.ui.theme.ink
import com.selbeza.memory.ui.theme.mist
import com.selbeza.memory.ui.theme.mutedText
import com.selbeza.memory.ui.theme.raisedSurface
import com.selbeza.memory.ui.theme.referenceCoral
import com.selbeza.memory.ui.theme.sage

/**
 * The voice and video call with a member: the greeting plays on entry, a tap starts recording a
 * turn and a second tap sends it; the transcript and reply show below, and the reply's audio plays.
 * A video call also shows the member's video and the user's own camera.
 */
@Composable
fun CallScreen(
    person: MemoriamPerson,
    mode: CallMode,
    session: GenealogySession,
    api: GenealogyApiClient,
    onChatId: (String) -> Unit,
    onTurn: (String, String) -> Unit,
    onHangUp: () -> Unit,
) {
    val context = LocalContext.current
    val state = rememberCallConversation(person, session, api, onChatId, onTurn)
    fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        if (allowed) state.startRecording() else state.reportError("未授予麦克风权限，无法语音对话。")
    }
    var cameraGranted by remember { mutableStateOf(granted(Manifest.permission.CAMERA)) }
    var cameraStatus by remember { mutableStateOf("正在打开摄像头…") }
    var frontCamera by remember { mutableStateOf(true) }
    var videoError by remember { mutableStateOf<String?>(null) }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        cameraGranted = allowed
        if (!allowed) cameraStatus = "未授予摄像头权限，对方看不到你"
    }

    LaunchedEffect(state) { state.playGreeting() }
    LaunchedEffect(mode) {
        if (mode == CallMode.VIDEO && !cameraGranted) cameraPermission.launch(Manifest.permission.CAMERA)
    }

    fun talk() {
        when {
            state.isRecording -> state.stopAndSend()
            // A person who cannot talk gets the state's own message without a permission prompt.
            state.canTalk && !granted(Manifest.permission.RECORD_AUDIO) -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
            else -> state.startRecording()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ink)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(person.name, color = mist, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "${person.relationship} · ${if (mode == CallMode.VIDEO) "视频通话" else "语音通话"} · AI 缅怀形象",
            color = mutedText,
            fontSize = 13.sp,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(14.dp))
                .background(deepSurface),
            contentAlignment = Alignment.Center,
        ) {
            if (mode == CallMode.VIDEO) {
                MemoryVideo(
                    person = person,
                    modifier = Modifier.fillMaxSize(),
                    onState = { _, error -> videoError = error },
                )
                Text(
                    videoError ?: if (person.videoUri.isNullOrBlank()) "内置示例影像" else "数字人影像",
                    color = if (videoError != null) copper else mist,
                    fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.TopStart).padding(10.dp),
                )
                Column(
                    modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    Box(
                        Modifier
                            .size(width = 104.dp, height = 140.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(raisedSurface),
                    ) {
                        if (cameraGranted) {
                            CameraPreview(
                                frontCamera = frontCamera,
                                modifier = Modifier.fillMaxSize(),
                                onStatus = { status -> cameraStatus = status ?: "摄像头已开启" },
                            )
                        }
                    }
                    Text(cameraStatus, color = mutedText, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                    if (cameraGranted) {
                        IconButton(onClick = { frontCamera = !frontCamera }) {
                            Icon(Icons.Default.Cameraswitch, contentDescription = "切换摄像头", tint = mist)
                        }
                    }
                }
            } else {
                PortraitArt(person, Modifier.size(148.dp).clip(CircleShape))
            }
        }
        Text(
            when {
                state.isRecording -> "正在录音 ${state.recordingSeconds} 秒 · 再点一次发送"
                state.isProcessing -> "正在识别语音并组织回复… ${state.processingSeconds} 秒"
                state.audioPlaying -> "${person.name}正在说话…"
                else -> "点击话筒开始说话"
            },
            color = sage,
            fontSize = 14.sp,
        )
        Column(
            modifier = Modifier.heightIn(max = 180.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (state.transcript.isNotBlank()) Text("你：${state.transcript}", color = mutedText, fontSize = 14.sp)
            if (state.hasReply) Text("${person.name}：${state.replyText}", color = mist, fontSize = 15.sp)
            state.error?.let { Text(it, color = copper, fontSize = 13.sp) }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CallButton(Icons.Default.Replay, "重播", raisedSurface, enabled = !state.isRecording, onClick = state::replay)
            CallButton(
                icon = if (state.isRecording) Icons.AutoMirrored.Filled.Send else Icons.Default.Mic,
                label = when {
                    state.isRecording -> "发送"
                    state.isProcessing -> "处理中"
                    else -> "说话"
                },
                background = if (state.isRecording) sage else raisedSurface,
                enabled = !state.isProcessing,
                onClick = ::talk,
            )
            CallButton(Icons.Default.CallEnd, "挂断", referenceCoral, onClick = onHangUp)
        }
    }
}

@Composable
private fun CallButton(
    icon: ImageVector,
    label: String,
    background: Color,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier.size(60.dp).clip(CircleShape).background(background),
        ) {
            Icon(icon, contentDescription = label, tint = mist)
        }
        Text(label, color = if (enabled) mist else mutedText, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }
}
