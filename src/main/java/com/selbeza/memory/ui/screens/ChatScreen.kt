package com.selbeza.memory.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbeza.memory.data.ChatMessage
import com.selbeza.memory.data.ChatRole
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.ConversationEngine
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.ui.media.CallAudioController
import com.selbeza.memory.ui.media.VoiceSampleRecorder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Full scale of the recording progress bar and of the spoken progress text.
 */
private const val MAX_VOICE_SECONDS = 60
private val ChatBackground = Color(0xFFEDEDED)
private val ChatBar = Color(0xFFF7F7F7)
private val ChatLine = Color(0xFFD9D9D9)
private val ChatInk = Color(0xFF191919)
private val ChatMuted = Color(0xFF999999)
private val ChatBubble = Color.White
private val ChatGreen = Color(0xFF95EC69)
private val ChatGreenPressed = Color(0xFF89DF5F)
private val ChatActionBackground = Color(0xFFF7F7F7)

@Composable
fun ChatScreen(
    person: MemoriamPerson,
    session: GenealogySession,
    api: GenealogyApiClient,
    messages: List<ChatMessage>,
    onMessagesChange: (List<ChatMessage>) -> Unit,
    onChatSessionChanged: (String) -> Unit,
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
    onVoiceCall: () -> Unit,
    onVideoCall: () -> Unit,
    onArchive: () -> Unit,
    conversationEngine: ConversationEngine,
    modelLabel: String,
    showBackButton: Boolean = true,
    applyStatusBarPadding: Boolean = true,
    compact: Boolean = false,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    // These are created once with the application context, not the Activity, and are not rekeyed
    // by `person.id`.
    val recorder = remember { VoiceSampleRecorder(context.applicationContext) }
    val audioPlayer = remember { CallAudioController(context.applicationContext) }
    // State keyed on `person.id` resets when a different person is shown. Draft text, recording
    // and playback flags do not leak between chats.
    val input = remember(person.id) { mutableStateOf("") }

    val sending = remember(person.id) { mutableStateOf(false) }
    val showActions = remember(person.id) { mutableStateOf(false) }
    val voiceMode = remember(person.id) { mutableStateOf(false) }
    val recording = remember(person.id) { mutableStateOf(false) }
    val recordingSeconds = remember(person.id) { mutableIntStateOf(0) }
    val voiceProcessing = remember(person.id) { mutableStateOf(false) }
    var voiceProcessingSeconds by remember(person.id) { mutableIntStateOf(0) }
    val voiceError = remember(person.id) { mutableStateOf<String?>(null) }
    val timerJob = remember(person.id) { mutableStateOf<Job?>(null) }
    var playingMessageId by remember(person.id) { mutableStateOf<String?>(null) }
    var loadingAudioId by remember(person.id) { mutableStateOf<String?>(null) }
    // Starts as the empty string when the person has no chat yet. The voice helpers receive the
    // holder itself so they can update it.
    val chatId = remember(person.id) { mutableStateOf(person.chatId ?: "") }

    // Voice input needs both a genealogy id and a member id; a null or blank value in either
    // counts as missing.
    val voiceServiceAvailable = !person.genealogyId.isNullOrBlank() && !person.memberId.isNullOrBlank()

    // This only overwrites the id when the new value is non-blank. A later null or blank
    // `person.chatId` keeps the id already held.
    LaunchedEffect(person.chatId) {
        if (!person.chatId.isNullOrBlank()) chatId.value = person.chatId
    }

    // 转写计时，每秒本地递增，最多计到 180 秒
    LaunchedEffect(voiceProcessing.value) {
        var elapsed = 0
        voiceProcessingSeconds = 0
        // Changing `voiceProcessing` restarts this effect and cancels the previous loop. The loop
        // also exits on its own when processing ends, and the count stops at 180.
        while (voiceProcessing.value && elapsed < 180) {
            delay(1_000)
            elapsed++
            voiceProcessingSeconds = elapsed
        }
    }

    // Runs when the screen leaves composition or `person.id` changes. It releases the recorder and
    // player and stops the recording timer.
    DisposableEffect(person.id) {
        onDispose {
            recorder.release()
            audioPlayer.release()
            timerJob.value?.cancel()
        }
    }

    // Only a grant changes state. It switches to voice mode, closes the action panel and drops
    // focus to hide the keyboard. A denial leaves everything as it was.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            voiceMode.value = true
            showActions.value = false
            focusManager.clearFocus()
        }
    }

    val initialMessages = remember(person.id) {
        // The id embeds `person.id`, keeping the list key unique per person.
        listOf(
            ChatMessage(id = "welcome-${person.id}", role = ChatRole.ASSISTANT, content = "${person.addressAs}，今天想说什么？我会按档案里保存的语气陪你聊一会儿。不知道的事，我不会替${person.name}编造。", time = "现在")
        )
    }
    // With no history, the welcome message stands in. This list is also the base handed to the
    // send and voice helpers, so the welcome can be part of the first list they pass on.
    val visibleMessages = if (messages.isEmpty()) initialMessages else messages

    // Re-scrolls when a message is added, when sending or transcription starts or stops, or when
    // the action panel toggles. The target is the last message, not the trailing blank item.
    LaunchedEffect(visibleMessages.size, sending.value, voiceProcessing.value, showActions.value) {
        if (visibleMessages.isNotEmpty()) listState.animateScrollToItem(visibleMessages.lastIndex)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ChatBackground)
            .then(if (applyStatusBarPadding) Modifier.statusBarsPadding() else Modifier)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ChatHeader(person, modelLabel, onBack, onOpenProfile, showBackButton)

        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            // Message ids are the list keys and must be unique. A repeated key makes `LazyColumn`
            // throw.
            itemsIndexed(visibleMessages, key = { _, message -> message.id }) { _, message ->
                ChatBubble(
                    message = message,
                    playing = playingMessageId == message.id,
                    loadingAudio = loadingAudioId == message.id,
                    onPlayVoice = {
                        val url = message.audioUrl
                        if (url.isNullOrBlank()) return@ChatBubble
                        if (playingMessageId == message.id) {
                            audioPlayer.stop()
                            playingMessageId = null
                        } else {
                            loadingAudioId = message.id
                            audioPlayer.playFromUrl(
                                url = url,
                                onStart = {
                                    loadingAudioId = null
                                    playingMessageId = message.id
                                },
                                onComplete = {
                                    if (playingMessageId == message.id) playingMessageId = null
                                },
                                onError = {
                                    loadingAudioId = null
                                    if (playingMessageId == message.id) playingMessageId = null
                                }
                            )
                        }
                    }
                )
            }
            // A blank trailing row adds space under the last bubble while a reply or transcription
            // is pending.
            if (sending.value || voiceProcessing.value) item {
                Text("")
            }
        }

        voiceError.value?.let { error ->
            Text(
                error,
                modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF3E8)).padding(horizontal = 14.dp, vertical = 7.dp),
                style = MaterialTheme.typography.labelMedium,
                color = Color(0xFF9A4E1E)
            )
        }

        ChatInputBar(
            input = input.value,
            onInputChange = { input.value = it },
            sending = sending.value,
            voiceMode = voiceMode.value,
            recording = recording.value,
            recordingSeconds = recordingSeconds.intValue,
            voiceProcessing = voiceProcessing.value,
            showActions = showActions.value,
            onToggleVoiceMode = {
                toggleVoiceMode(voiceServiceAvailable, context, focusManager, micPermissionLauncher, voiceProcessing, sending, voiceMode, recorder, recording, timerJob, recordingSeconds, voiceError, showActions)
            },
            onStartRecording = {
                startVoiceRecording(voiceServiceAvailable, context, micPermissionLauncher, recorder, recording, voiceProcessing, sending, voiceError, scope, recordingSeconds, showActions, timerJob, visibleMessages, onMessagesChange, onChatSessionChanged, api, session, person, chatId)
            },
            onFinishRecording = { finishVoiceRecording(recorder, scope, recording, timerJob, recordingSeconds, voiceError, voiceProcessing, visibleMessages, onMessagesChange, onChatSessionChanged, context, api, session, person, chatId) },
            onCancelRecording = { cancelVoiceRecording(recorder, recording, timerJob, recordingSeconds) },
            onSend = { submit(visibleMessages, onMessagesChange, focusManager, scope, sending, input, showActions, conversationEngine, person, input.value) },
            onToggleActions = {
                focusManager.clearFocus()
                showActions.value = !showActions.value
            },
            compact = compact
        )

        AnimatedVisibility(showActions.value, enter = expandVertically(), exit = shrinkVertically()) {
            // Each action closes the panel before running its callback.
            ChatActionPanel(compact, { showActions.value = false; onVoiceCall() }, { showActions.value = false; onVideoCall() }, { showActions.value = false; onOpenProfile() }, { showActions.value = false; onArchive() })
        }
    }
}

@Composable
private fun ChatHeader(person: MemoriamPerson, modelLabel: String, onBack: () -> Unit, onOpenProfile: () -> Unit, showBack: Boolean) {
    Surface(color = ChatBar, shadowElevation = 2.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 62.dp).padding(start = if (showBack) 6.dp else 16.dp, end = 12.dp, top = 7.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showBack) {
                IconButton(onClick = onBack) {
                    Text("‹", color = ChatInk, style = MaterialTheme.typography.headlineSmall)
                }
            }
            Column(Modifier.weight(1f)) {
                Text(person.relation, style = MaterialTheme.typography.labelMedium, color = ChatMuted)
                Text(person.name, color = ChatInk, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
            }
            // The name column and this label both take weight 1f and split the leftover width
            // equally. The label is cut to one line.
            Text(ChatModelDisplayLabel(modelLabel, person), style = MaterialTheme.typography.labelMedium, color = ChatMuted, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            IconButton(onClick = onOpenProfile) {
                AvatarCircle(person, 38.dp, 8.dp)
            }
        }
    }
}

@Composable
private fun ChatInputBar(
    input: String,
    onInputChange: (String) -> Unit,
    sending: Boolean,
    voiceMode: Boolean,
    recording: Boolean,
    recordingSeconds: Int,
    voiceProcessing: Boolean,
    showActions: Boolean,
    onToggleVoiceMode: () -> Unit,
    onStartRecording: () -> Unit,
    onFinishRecording: () -> Unit,
    onCancelRecording: () -> Unit,
    onSend: () -> Unit,
    onToggleActions: () -> Unit,
    compact: Boolean
) {
    // In compact layout the whole bar is lifted 76 dp from the bottom.
    Surface(color = ChatBar, modifier = Modifier.padding(bottom = if (compact) 76.dp else 0.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp)
                .padding(top = 8.dp, bottom = if (compact) 8.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onToggleVoiceMode, modifier = Modifier.size(48.dp)) {
                ChatVoiceModeIcon(active = voiceMode)
            }
            if (voiceMode) {
                VoiceRecordButton(
                    recording = recording,
                    seconds = recordingSeconds,
                    processing = voiceProcessing,
                    onStart = onStartRecording,
                    onFinish = onFinishRecording,
                    onCancel = onCancelRecording,
                    modifier = Modifier.weight(1f).padding(horizontal = 4.dp)
                )
            } else {
                OutlinedTextField(
                    value = input,
                    onValueChange = onInputChange,
                    modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                    placeholder = { Text("说点什么，也可以用图文聊…", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium) },
                    singleLine = true,
                    shape = RoundedCornerShape(9.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = ChatBubble,
                        unfocusedContainerColor = ChatBubble,
                        focusedBorderColor = ChatGreen,
                        unfocusedBorderColor = Color.Transparent
                    )
                )
            }
            // Sending also requires non-blank text. In voice mode the field is hidden, but text
            // typed earlier still enables this button.
            IconButton(onClick = onSend, enabled = !sending && !recording && input.isNotBlank()) {
                Text("➤", color = if (sending || recording || input.isBlank()) ChatMuted else ChatGreen, style = MaterialTheme.typography.titleLarge)
            }
            IconButton(onClick = onToggleActions) {
                ChatPlusIcon(active = showActions)
            }
        }
    }
}

@Composable
private fun ChatActionPanel(compact: Boolean, onVoiceCall: () -> Unit, onVideoCall: () -> Unit, onProfile: () -> Unit, onArchive: () -> Unit) {
    Surface(color = ChatActionBackground) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (compact) 484.dp else 438.dp)
                .padding(horizontal = 18.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Album and camera entries are shown greyed out with a no-op click.
            ChatActionItem("相册", "图片", "暂未开放", enabled = false, action = {
                ChatPaletteActionIcon(ChatPaletteAction.Image, enabled = false)
            }, onClick = {})
            ChatActionItem("拍摄", "视频", "暂未开放", enabled = false, action = {
                ChatPaletteActionIcon(ChatPaletteAction.Video, enabled = false)
            }, onClick = {})
            ChatActionItem("语音通话", "", "进入实时语音", action = {
                ChatPaletteActionIcon(ChatPaletteAction.Phone, enabled = true)
            }, onClick = onVoiceCall)
            ChatActionItem("视频通话", "", "进入视频通话", action = {
                ChatPaletteActionIcon(ChatPaletteAction.VideoCall, enabled = true)
            }, onClick = onVideoCall)
            ChatActionItem("档案", "", "查看资料", action = {
                ChatPaletteActionIcon(ChatPaletteAction.Archive, enabled = true)
            }, onClick = onProfile)
            // Uses the same icon as the profile entry.
            ChatActionItem("归档", "语音", "保存到文档", action = {
                ChatPaletteActionIcon(ChatPaletteAction.Archive, enabled = true)
            }, onClick = onArchive)
        }
    }
}

@Composable
private fun ChatActionItem(
    title: String,
    subtitle: String,
    availability: String,
    enabled: Boolean = true,
    action: @Composable () -> Unit,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .width(112.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(vertical = 11.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(ChatBubble),
            contentAlignment = Alignment.Center
        ) {
            action()
        }
        Text(
            title,
            color = if (enabled) ChatInk else ChatMuted,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
        if (subtitle.isNotBlank()) {
            Text(
                subtitle,
                color = ChatMuted,
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
                maxLines = 2
            )
        }
        Text(
            availability,
            color = if (enabled) Color(0xff77A767) else ChatMuted,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun VoiceRecordButton(
    recording: Boolean,
    seconds: Int,
    processing: Boolean,
    onStart: () -> Unit,
    onFinish: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Fill fraction of the record button. For example, 15 s gives 15 / 60 = 0.25. The 850 ms
    // linear tween smooths the jump between once-per-second ticks.
    val progress by animateFloatAsState(
        targetValue = seconds / MAX_VOICE_SECONDS.toFloat(),
        animationSpec = tween(durationMillis = 850, easing = LinearEasing),
        label = "voice-progress"
    )
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    var previewCancel by remember { mutableStateOf(false) }
    // Order matters: processing overrides the cancel preview, which overrides the recording or
    // pressed look.
    val background = when {
        processing -> ChatLine
        previewCancel -> Color(0xffFDE7E7)
        recording || pressed -> Color(0xffDDE8D1)
        else -> ChatBubble
    }
    // Same precedence as the background. The idle label still shows the last recorded seconds.
    val content = when {
        processing -> "正在转写…"
        recording && previewCancel -> "松手取消"
        recording -> "松手发送 · 上滑取消 · ${seconds}s"
        pressed -> "继续按住…"
        else -> "按住说话 · ${seconds}s"
    }

    // The button grows from 48 dp to 62 dp while recording to give a larger press area.
    Box(
        modifier = modifier
            .height(if (recording) 62.dp else 48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .then(
                if (recording) Modifier.semantics {
                    traversalIndex = 1f
                    stateDescription = listOf("录音中", "进度约$seconds/$MAX_VOICE_SECONDS秒", if (previewCancel) "松手取消" else "松手发送")
                        .joinToString("，")
                } else Modifier
            )
            .drawBehind {
                if (recording) {
                    drawRect(
                        color = Color(0xffBFE0B3),
                        size = size.copy(width = size.width * progress.coerceIn(0f, 1f))
                    )
                }
            }
            .combinedClickable(
                enabled = !processing,
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = {},
                onLongClick = {
                    previewCancel = false
                    onStart()
                },
                onLongClickLabel = "开始录音"
            )
            .focusable()
            .then(
                if (recording) Modifier.pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only the first pointer is tracked, and events without changes are
                            // skipped.
                            val change = event.changes.firstOrNull() ?: continue
                            // The first release ends the gesture. It cancels if the last move was
                            // above the threshold and sends otherwise, then `break` stops
                            // listening.
                            if (!change.pressed) {
                                if (previewCancel) onCancel() else onFinish()
                                break
                            } else {
                                // The position is relative to the button's top edge and in pixels,
                                // not dp. Dragging more than 70 px above the button arms cancel,
                                // and sliding back below that line disarms it.
                                previewCancel = change.position.y < -70f
                            }
                        }
                    }
                } else Modifier
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(content, color = ChatInk, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 8.dp))
    }
}

@Composable
private fun ChatVoiceModeIcon(active: Boolean) {
    Canvas(Modifier.size(26.dp)) {
        val stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
        val color = if (active) ChatGreen else ChatInk
        // The active state adds a 14 % tint behind the outline.
        if (active) {
            drawRoundRect(color.copy(alpha = 0.14f), Offset.Zero, size, CornerRadius(8.dp.toPx()))
        }
        // Microphone drawn in proportions of the canvas: filled capsule, open U-shaped stroke,
        // stem, then base.
        drawRoundRect(color, Offset(size.width * 0.36f, size.height * 0.10f), Size(size.width * 0.28f, size.height * 0.48f), CornerRadius(size.width * 0.14f))
        drawRoundRect(color, Offset(size.width * 0.22f, size.height * 0.31f), Size(size.width * 0.56f, size.height * 0.45f), CornerRadius(size.width * 0.28f), style = stroke)
        drawLine(color, Offset(size.width * 0.50f, size.height * 0.76f), Offset(size.width * 0.50f, size.height * 0.88f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.36f, size.height * 0.88f), Offset(size.width * 0.64f, size.height * 0.88f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
    }
}

@Composable
private fun ChatPlusIcon(active: Boolean) {
    Canvas(Modifier.size(26.dp)) {
        val color = if (active) ChatGreen else ChatInk
        val center = Offset(size.width / 2f, size.height / 2f)
        // At 26 dp the radius is about 11.2 dp. Half the 2 dp stroke brings the outer edge to
        // about 12.2 dp, inside the 13 dp half-width.
        val radius = size.minDimension * 0.43f
        if (active) {
            drawCircle(color.copy(alpha = 0.14f), radius, center)
        }
        drawCircle(color, radius, center, style = Stroke(2.dp.toPx()))
        drawLine(color, Offset(size.width * 0.5f, size.height * 0.30f), Offset(size.width * 0.5f, size.height * 0.70f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.30f, size.height * 0.5f), Offset(size.width * 0.70f, size.height * 0.5f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
    }
}

@Composable
private fun ChatPaletteActionIcon(action: ChatPaletteAction, enabled: Boolean) {
    val color = if (enabled) ChatInk else ChatMuted
    Canvas(Modifier.size(28.dp)) {
        val stroke = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (action) {
            ChatPaletteAction.Image -> {
                // Fixed dp coordinates here assume the 28 dp canvas, for example the line ending
                // at x = 22 dp.
                drawRoundRect(color, Offset(2.dp.toPx(), 4.dp.toPx()), Size(size.width - 4.dp.toPx(), size.height - 8.dp.toPx()), CornerRadius(5.dp.toPx()), style = stroke)
                drawLine(color, Offset(6.dp.toPx(), size.height - 10.dp.toPx()), Offset(14.dp.toPx(), 17.dp.toPx()), 2.dp.toPx(), StrokeCap.Round)
                drawLine(color, Offset(14.dp.toPx(), 17.dp.toPx()), Offset(22.dp.toPx(), size.height - 10.dp.toPx()), 2.dp.toPx(), StrokeCap.Round)
                drawCircle(color, 2.2.dp.toPx(), Offset(size.width - 10.dp.toPx(), 11.dp.toPx()))
            }
            ChatPaletteAction.Video -> {
                drawRoundRect(color, Offset(2.dp.toPx(), 6.dp.toPx()), Size(size.width - 8.dp.toPx(), size.height - 12.dp.toPx()), CornerRadius(5.dp.toPx()), style = stroke)
                drawLine(color, Offset(size.width - 6.dp.toPx(), 12.dp.toPx()), Offset(size.width - 2.dp.toPx(), 8.dp.toPx()), 2.dp.toPx(), StrokeCap.Round)
                drawLine(color, Offset(size.width - 2.dp.toPx(), 8.dp.toPx()), Offset(size.width - 2.dp.toPx(), size.height - 8.dp.toPx()), 2.dp.toPx(), StrokeCap.Round)
                drawLine(color, Offset(size.width - 2.dp.toPx(), size.height - 8.dp.toPx()), Offset(size.width - 6.dp.toPx(), size.height - 12.dp.toPx()), 2.dp.toPx(), StrokeCap.Round)
            }
            ChatPaletteAction.Phone -> {
                // Handset outline as one closed path in fractions of the canvas size, drawn as a
                // stroke only.
                val handset = Path().apply {
                    moveTo(size.width * .10f, size.height * .18f)
                    cubicTo(size.width * .23f, size.height * .05f, size.width * .36f, size.height * .20f, size.width * .48f, size.height * .43f)
                    lineTo(size.width * .70f, size.height * .32f)
                    lineTo(size.width * .88f, size.height * .50f)
                    lineTo(size.width * .78f, size.height * .62f)
                    cubicTo(size.width * .72f, size.height * .55f, size.width * .63f, size.height * .54f, size.width * .58f, size.height * .61f)
                    cubicTo(size.width * .71f, size.height * .82f, size.width * .84f, size.height * .91f, size.width * .95f, size.height * .92f)
                    lineTo(size.width * .82f, size.height * .78f)
                    lineTo(size.width * .82f, size.height * .80f)
                    cubicTo(size.width * .68f, size.height * .83f, size.width * .19f, size.height * .38f, size.width * .17f, size.height * .22f)
                    close()
                }
                drawPath(handset, color, style = stroke)
            }
            ChatPaletteAction.VideoCall -> {
                // The body takes the left 72 % of the width, and the lens triangle starts just
                // right of it at 73 %.
                drawRoundRect(color, Offset(0f, 6.dp.toPx()), Size(size.width * .72f, size.height - 12.dp.toPx()), CornerRadius(6.dp.toPx()), style = stroke)
                val lens = Path().apply {
                    moveTo(size.width * .73f, size.height * .39f)
                    lineTo(size.width * .92f, size.height * .25f)
                    lineTo(size.width * .92f, size.height * .75f)
                    lineTo(size.width * .73f, size.height * .61f)
                    close()
                }
                drawPath(lens, color, style = stroke)
                drawCircle(color, 3.5.dp.toPx(), Offset(size.width * .36f, size.height * .50f), style = stroke)
                drawArc(color, 180f, 180f, false, Offset(size.width * .18f, size.height * .50f), Size(size.width * .36f, size.height * .28f), style = stroke)
            }
            ChatPaletteAction.Archive -> {
                drawLine(color, Offset(7.dp.toPx(), 7.dp.toPx()), Offset(size.width - 7.dp.toPx(), 7.dp.toPx()), 2.dp.toPx(), StrokeCap.Round)
                drawRoundRect(color, Offset(3.dp.toPx(), 10.dp.toPx()), Size(size.width - 6.dp.toPx(), size.height - 13.dp.toPx()), CornerRadius(5.dp.toPx()), style = stroke)
                drawLine(color, Offset(size.width * .34f, 17.dp.toPx()), Offset(size.width * .66f, 17.dp.toPx()), 2.dp.toPx(), StrokeCap.Round)
                drawLine(color, Offset(size.width * .30f, 23.dp.toPx()), Offset(size.width * .70f, 23.dp.toPx()), 2.dp.toPx(), StrokeCap.Round)
            }
        }
    }
}

@Composable
private fun ChatBubble(
    message: ChatMessage,
    playing: Boolean = false,
    loadingAudio: Boolean = false,
    onPlayVoice: () -> Unit = {}
) {
    // Only user messages sit on the right. Every other role is drawn as an incoming bubble.
    val mine = message.role == ChatRole.USER
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Column(
            modifier = Modifier
                .fillMaxWidth(if (mine) 0.72f else 0.82f)
                .background(if (mine) Color(0xffDDE8D1) else Color.White, RoundedCornerShape(9.dp))
                .border(1.dp, Color(0xffECE9DD), RoundedCornerShape(9.dp))
                .padding(10.dp, 8.dp)
        ) {
            // Voice messages get a play row above the text. Without an audio URL the button is
            // disabled and shows a hollow mark.
            if (message.mediaType == "voice") {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    IconButton(
                        onClick = onPlayVoice,
                        modifier = Modifier.size(32.dp),
                        enabled = !message.audioUrl.isNullOrBlank()
                    ) {
                        when {
                            loadingAudio -> CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            playing -> ChatVoiceModeIcon(active = true)
                            else -> Text(if (message.audioUrl.isNullOrBlank()) "○" else "▶", color = ChatInk, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                    Text(message.mediaTitle ?: "语音", color = ChatInk, style = MaterialTheme.typography.labelMedium)
                }
            }
            // Long text is cut after 8 lines for own messages and 12 for replies.
            Text(message.content, color = ChatInk, style = MaterialTheme.typography.bodyMedium, maxLines = if (mine) 8 else 12, overflow = TextOverflow.Ellipsis)
            if (message.ragUsed) {
                Text(
                    "已结合档案资料",
                    color = Color(0xff4C7A43),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}

@Composable
private fun MiniAction(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, shape = RoundedCornerShape(13.dp)) { Text(label) }
}

/**
 * Keywords are tested in order against `person.model`. A value containing both "spark" and "lite",
 * such as "spark-lite", gets the first label.
 */
private fun ChatModelDisplayLabel(modelLabel: String, person: MemoriamPerson): String = when {
    person.model.contains("spark", ignoreCase = true) -> "讯飞星火认真模式"
    // "8b" is a plain substring test, so any model string containing it matches here.
    person.model.contains("lite", ignoreCase = true) || person.model.contains("8b", ignoreCase = true) -> "讯飞星火日常模式"
    person.model.contains("glm", ignoreCase = true) || person.model.contains("zhipu", ignoreCase = true) -> "智谱 GLM 影视模式"
    // `modelLabel` is used only when no keyword matches. If it is blank, a not-configured text is
    // shown.
    person.model.contains("local", ignoreCase = true) -> "本地直连"
    else -> modelLabel.ifBlank { "未配置聊天模型" }
}
