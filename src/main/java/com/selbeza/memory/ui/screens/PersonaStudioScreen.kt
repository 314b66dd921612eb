/*
 * Builds a screen where the user attaches a portrait photo, a looping video and a voice sample to
 * a memorial person, asks providers to generate an avatar or clone a voice, and then moves on to
 * personality distillation. Every picker, camera or recorder result becomes a copy of the incoming
 * person with one evidence entry replaced, and that copy is passed up through onPersonChanged. The
 * screen keeps no person of its own, so later handlers see an update only after the caller passes
 * the new person back in. Busy flags, messages and recording state live in remembered holders
 * shared with the item composables. Recording runs in a fixed order: permission grant, recorder
 * start, a one-second ticker, then stop, with the recorder released when the screen is disposed.
 */
package com.selbeza.memory.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selbeza.memory.data.EvidenceKind
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.data.MemoryEvidence
import com.selbeza.memory.domain.AvatarGenerationProvider
import com.selbeza.memory.domain.VoiceCloneProvider
import com.selbeza.memory.ui.components.LightScreenHeader
import com.selbeza.memory.ui.components.LightSectionHeading
import com.selbeza.memory.ui.components.LightStatusPill
import com.selbeza.memory.ui.media.MemoryVideo
import com.selbeza.memory.ui.media.VoiceSampleRecorder
import com.selbeza.memory.ui.theme.paper
import com.selbeza.memory.ui.theme.paperMuted
import kotlinx.coroutines.delay

@Composable
fun PersonaStudioScreen(
    person: MemoriamPerson,
    avatarProvider: AvatarGenerationProvider,
    voiceProvider: VoiceCloneProvider,
    onPersonChanged: (MemoriamPerson) -> Unit,
    onDistill: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built once with the application context and kept across recompositions, so every recording
    // action uses the same recorder until the DisposableEffect below releases it.
    val recorder = remember { VoiceSampleRecorder(context.applicationContext) }
    // The holders are handed to the item composables; the delegated vars read and write the same
    // states here.
    val avatarBusyState = remember { mutableStateOf(false) }
    val avatarMessageState = remember { mutableStateOf<String?>(null) }
    val voiceBusyState = remember { mutableStateOf(false) }
    val voiceMessageState = remember { mutableStateOf<String?>(null) }
    // Holds the target uri for a camera video capture; the capture result handler reads it and
    // then clears it.
    val pendingVideoUriState = remember { mutableStateOf<Uri?>(null) }
    val isRecordingState = remember { mutableStateOf(false) }
    val recordingSecondsState = remember { mutableIntStateOf(0) }
    // Marks that a permission request was made in order to start recording, so a grant starts the
    // recorder only when this flag is set.
    val pendingRecordingStartState = remember { mutableStateOf(false) }
    var voiceMessage by voiceMessageState
    var pendingVideoUri by pendingVideoUriState
    var isRecording by isRecordingState
    var recordingSeconds by recordingSecondsState
    var pendingRecordingStart by pendingRecordingStartState

    // A cancelled pick gives a null uri and leaves the person unchanged. If the bitmap cannot be
    // loaded, the old portrait is kept, but photoUri still moves to the new uri.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let {
            val bitmap = loadBitmap(context, it)
            val uriString = it.toString()
            val name = queryName(context, it)
            // The id is fixed per person, so a new upload replaces the earlier upload's evidence
            // instead of adding to it. Camera photos use a different id, so one entry of each kind
            // can exist at the same time.
            val evidence = MemoryEvidence(
                id = "asset-photo-${person.id}",
                kind = EvidenceKind.PHOTO,
                title = "人物照片",
                quote = "最近更新了一张人物照片：${name ?: "本地照片"}。",
                source = "用户上传 · 本机档案",
                tags = listOf("形象", "照片"),
            )
            onPersonChanged(
                person.copy(
                    portraitBitmap = bitmap ?: person.portraitBitmap,
                    photoUri = uriString,
                ).replaceEvidence(evidence),
            )
        }
    }

    val cameraPhotoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let {
            val evidence = MemoryEvidence(
                id = "asset-camera-photo-${person.id}",
                kind = EvidenceKind.PHOTO,
                title = "现场拍摄照片",
                quote = "最近为人物档案拍摄了一张照片。",
                source = "手机相机 · 本机档案",
                tags = listOf("形象", "照片"),
            )
            // A camera preview has no uri, so only the bitmap changes and photoUri keeps its last
            // value.
            onPersonChanged(
                person.copy(
                    portraitBitmap = it,
                ).replaceEvidence(evidence),
            )
        }
    }

    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let {
            val name = queryName(context, it)
            // Shares the "asset-video-" id with camera captures, so a picked video and a recorded
            // video replace each other's evidence.
            val evidence = MemoryEvidence(
                id = "asset-video-${person.id}",
                kind = EvidenceKind.VIDEO,
                title = "人物影像",
                quote = "最近设置了人物影像：${name ?: "本地视频"}。",
                source = "用户上传 · 本机档案",
                tags = listOf("影像", "数字人"),
            )
            onPersonChanged(person.copy(videoUri = it.toString()).replaceEvidence(evidence))
        }
    }

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { success ->
        if (success && pendingVideoUri != null) {
            val uri = pendingVideoUri.toString()
            val evidence = MemoryEvidence(
                id = "asset-video-${person.id}",
                kind = EvidenceKind.VIDEO,
                title = "现场拍摄影像",
                quote = "最近用手机相机拍摄并保存了一段人物影像。",
                source = "手机相机 · 本机档案",
                tags = listOf("影像", "数字人"),
            )
            onPersonChanged(person.copy(videoUri = uri).replaceEvidence(evidence))
        }
        pendingVideoUri = null
    }

    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // The voice evidence id is the same one used for recordings, so an uploaded file
            // replaces a recorded sample and the reverse. A missing display name falls back to the
            // fixed label.
            onPersonChanged(person.copy(voiceUri = it.toString()).replaceEvidence(voiceEvidence(person, queryName(context, it) ?: "本地音频")))
            voiceMessage = "声音样本已保存，可以开始克隆"
        }
    }

    // The callback from startRecording sets isRecording only when there is no error and resets the
    // counter to 0; setting isRecording to true starts the ticker below. A grant without a pending
    // start does nothing, and the pending flag is cleared whatever the answer.
    val micPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && pendingRecordingStart) {
            startRecording(recorder) { error ->
                voiceMessage = error
                isRecording = error == null
                recordingSeconds = 0
            }
        } else if (!granted) {
            voiceMessage = "未授予录音权限"
        }
        pendingRecordingStart = false
    }

    // Keyed on Unit, so it runs once per entry into composition and releases the recorder when the
    // screen leaves.
    DisposableEffect(Unit) {
        onDispose {
            recorder.release()
        }
    }

    // Counts recording seconds and stops automatically after 30 seconds, saving the sample into
    // the person as it is then, with changes made while recording.
    val currentPerson by rememberUpdatedState(person)
    // Keyed on isRecording, so turning recording off cancels this coroutine and the restart with
    // false does nothing. For example, starting from 0 the loop adds one after each 1000 ms delay;
    // after 30 ticks the counter reaches 30, the loop exits and the sample is saved as "手机录音 30
    // 秒".
    LaunchedEffect(isRecording) {
        if (isRecording) {
            while (isRecording && recordingSeconds < 30) {
                delay(1000)
                recordingSeconds += 1
            }
            if (isRecording) {
                stopRecording(recorder, onPersonChanged, currentPerson, recordingSeconds, { voiceMessage = it }, { isRecording = it })
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(paper)
            .statusBarsPadding(),
    ) {
        LightScreenHeader("形象与声音", onBack)
        // Takes the height left below the header, so the list scrolls inside the rest of the
        // screen.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            item { MediaPreview(person, Modifier.fillMaxWidth().height(360.dp)) }
            item { AvatarSectionTitle() }
            item {
                PersonaStudioPhotoItem(
                    scope, person, avatarProvider, onPersonChanged, imagePicker, cameraPhotoLauncher, avatarBusyState, avatarMessageState,
                )
            }
            item { VideoSectionTitle() }
            item { VideoItem(person, onPersonChanged, videoPicker, context, cameraLauncher, pendingVideoUriState) }
            item { VoiceSectionTitle() }
            item {
                VoiceItem(
                    person, scope, voiceProvider, onPersonChanged, isRecordingState, recordingSecondsState, voiceBusyState, audioPicker, recorder, context, micPermissionLauncher,
                    voiceMessageState, pendingRecordingStartState,
                )(this)
                }
            item { PersonalityDistillItem(person, onDistill) }
            item { StudioFooter() }
        }
    }
}

@Composable
private fun MediaPreview(person: MemoriamPerson, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        MemoryVideo(person = person, modifier = Modifier.fillMaxSize())
        // A transparent-to-dark gradient over the video keeps the white name text at the bottom
        // readable on any frame.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.72f)),
                    ),
                ),
        )
        Column(modifier = Modifier.align(Alignment.BottomStart).padding(16.dp)) {
            // The label depends only on whether a videoUri is set, not on whether that video can
            // be played.
            LightStatusPill(if (person.videoUri != null) "用户影像" else "内置示例影像")
            Spacer(Modifier.height(7.dp))
            Text(person.name, color = Color.White, style = MaterialTheme.typography.headlineLarge)
            Text(
                "${person.relationship} · AI 缅怀形象",
                color = Color.White.copy(alpha = .78f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun AvatarSectionTitle() {
    LightSectionHeading("数字人形象", "用一张清晰的正面照片生成 AI 缅怀形象")
}

@Composable
private fun VideoSectionTitle() {
    LightSectionHeading("人物影像", "首页与档案页循环播放的影像")
}

@Composable
private fun VoiceSectionTitle() {
    LightSectionHeading("声音克隆", "上传或录制 10–30 秒单人语音")
}

@Composable
private fun StudioFooter() {
    Text(
        "形象与声音仅在本机演示生成；AI 缅怀形象不是本人。",
        color = paperMuted,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Asks the avatar provider for a digital human from the stored photo; the provider answers a
 * missing photo with "请先选择人物照片". avatarBusy stays true until the result is handled.
 */
internal suspend fun generateDigitalHuman(
    person: MemoriamPerson,
    avatarProvider: AvatarGenerationProvider,
    avatarBusy: MutableState<Boolean>,
    avatarMessage: MutableState<String?>,
    onPersonChanged: (MemoriamPerson) -> Unit,
) {
    // The busy flag is set before the suspending call, so the caller sees it while the provider
    // works. Clearing the message hides the result of the previous attempt.
    avatarBusy.value = true
    avatarMessage.value = null
    // A missing photo is passed as an empty string rather than null. On success the avatar id is
    // written into the person as it was when this call began.
    avatarProvider.createAvatar(person.photoUri.orEmpty(), person.videoUri, person.authorization.name)
        .onSuccess { avatarId ->
            onPersonChanged(person.copy(digitalHumanId = avatarId))
            avatarMessage.value = "数字人已生成（本地演示）"
        }
        .onFailure { avatarMessage.value = it.message ?: "数字人生成失败" }
    avatarBusy.value = false
}

/**
 * One callback covers both outcomes: null means the recorder started, and text means it failed,
 * with a default message when the error has none.
 */
internal fun startRecording(recorder: VoiceSampleRecorder, onError: (String?) -> Unit) {
    recorder.start()
        .onSuccess { onError(null) }
        .onFailure { onError(it.message ?: "录音无法开始") }
}

internal fun stopRecording(
    recorder: VoiceSampleRecorder,
    onPersonChanged: (MemoriamPerson) -> Unit,
    person: MemoriamPerson,
    recordingSeconds: Int,
    onVoiceMessage: (String?) -> Unit,
    onIsRecording: (Boolean) -> Unit,
) {
    // Every stop failure is reported as a recording that was too short, whatever the cause.
    // isRecording is set to false after either branch, which also ends the ticker effect.
    recorder.stop()
        .onSuccess { uri ->
            onPersonChanged(person.copy(voiceUri = uri.toString()).replaceEvidence(voiceEvidence(person, "手机录音 $recordingSeconds 秒")))
            onVoiceMessage("录音已保存，可以开始克隆")
        }
        .onFailure { onVoiceMessage("录音时间过短，请重新录制") }
    onIsRecording(false)
}

/**
 * Builds the single voice evidence entry for a person, with a fixed id and source label; only the
 * quoted source name changes between uploads and recordings.
 */
private fun voiceEvidence(person: MemoriamPerson, sourceName: String): MemoryEvidence {
    return MemoryEvidence(
        id = "asset-voice-${person.id}",
        kind = EvidenceKind.VOICE,
        title = "人物声音样本",
        quote = "最近保存了声音素材：$sourceName。",
        source = "手机录音/音频上传 · 本机档案",
        tags = listOf("声音", "声音克隆"),
    )
}

/**
 * The new entry goes first and any entry with the same id is dropped, while the others keep their
 * order. For example, [a, voice, b] with a new voice entry becomes [voice', a, b].
 */
internal fun MemoriamPerson.replaceEvidence(evidence: MemoryEvidence): MemoriamPerson =
    copy(evidence = listOf(evidence) + this.evidence.filterNot { it.id == evidence.id })
