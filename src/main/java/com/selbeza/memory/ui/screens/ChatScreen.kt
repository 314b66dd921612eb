/*
 * Runs one chat with a remembered person. Typed text goes to ConversationEngine, and a
 * held-to-record voice clip goes to GenealogyApiClient.sendVoiceMessage. Each result is added by
 * passing a whole new list to onMessagesChange, so the caller owns the message list. ChatScreen
 * keeps its state in holders keyed on person.id and passes those holders to the top-level helpers,
 * which read and write them directly. Voice follows a fixed order. A toggle or press checks the
 * voice service and microphone permission. Starting launches a one-second timer job. Finishing
 * cancels that job, stops the recorder, reads the bytes, shows a pending bubble, then replaces it
 * with the transcript and adds the reply. Several alternative headers, input bars, bubbles and
 * panels are also defined here, each drawing the same kind of state in its own style.
 */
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
import androidx.compose.foundation.ExperimentalFoundationApi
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.selbeza.memory.domain.GenealogyApiException
import kotlinx.coroutines.TimeoutCancellationException
import android.content.Context
import android.net.Uri
import com.selbeza.memory.data.ChatMessageKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.util.UUID
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.sp
import com.selbeza.memory.data.ConversationReply
import com.selbeza.memory.data.ConversationRequest
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import com.selbeza.memory.ui.components.PortraitArt
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Longest recording in seconds. The timer in startVoiceRecording calls finishVoiceRecording once
 * the count reaches it. VoiceRecordButton divides by it for its fill, so 30 seconds fills half the
 * button and 60 fills all of it.
 */
private const val MAX_VOICE_SECONDS = 60
/**
 * Palette for the screen. ChatInk and ChatMuted are internal rather than private, so code
 * elsewhere in the module can read them.
 */
private val ChatBackground = Color(0xFFEDEDED)
private val ChatBar = Color(0xFFF7F7F7)
private val ChatLine = Color(0xFFD9D9D9)
internal val ChatInk = Color(0xFF191919)
internal val ChatMuted = Color(0xFF999999)
/**
 * This colour shares the name ChatBubble with the composable further down. Kotlin resolves a
 * call to the function and a bare reference to this property.
 */
private val ChatBubble = Color.White
/**
 * Fills user bubbles in ChatBubble, the enabled send button and the active icons. ChatGreenPressed
 * at half alpha marks the send button while a reply is pending.
 */
private val ChatGreen = Color(0xFF95EC69)
private val ChatGreenPressed = Color(0xFF89DF5F)
/**
 * Background behind the action panels and tiles.
 */
private val ChatActionBackground = Color(0xFFF7F7F7)

/**
 * The screen never stores the message list itself. It draws `messages`, and every change leaves
 * through onMessagesChange and only shows once the caller passes the new list back in. When
 * `messages` is empty, one welcome message is shown in its place. Because submit and
 * finishVoiceRecording build on visibleMessages, the first send also writes that welcome message
 * into the caller's list. Text sends and voice recordings share the `sending` and
 * `voiceProcessing` flags, so either one blocks the other while it runs.
 */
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
    // The context serves the permission checks and the audio reads. The recorder and the player
    // are built from the application context instead.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    // remember has no key here, so the recorder and the player stay the same objects when the
    // person changes. Only the DisposableEffect below is keyed on person.id.
    val recorder = remember { VoiceSampleRecorder(context.applicationContext) }
    val audioPlayer = remember { CallAudioController(context.applicationContext) }
    // Every holder keyed on person.id starts fresh when the person changes. That resets the draft
    // text, the flags, both counters, the timer job and the playback ids.
    val input = remember(person.id) { mutableStateOf("") }

    val sending = remember(person.id) { mutableStateOf(false) }
    val showActions = remember(person.id) { mutableStateOf(false) }
    val voiceMode = remember(person.id) { mutableStateOf(false) }
    val recording = remember(person.id) { mutableStateOf(false) }
    val recordingSeconds = remember(person.id) { mutableIntStateOf(0) }
    val voiceProcessing = remember(person.id) { mutableStateOf(false) }
    val voiceProcessingSeconds = remember(person.id) { mutableIntStateOf(0) }
    val voiceError = remember(person.id) { mutableStateOf<String?>(null) }
    // Holds the one-second counter launched by startVoiceRecording. Finish, cancel and disposal
    // all cancel it through this holder and set it back to null.
    val timerJob = remember(person.id) { mutableStateOf<Job?>(null) }
    // Each bubble compares its own id with these two ids. Each holder is a single id, so at most
    // one message at a time shows as playing and at most one as loading.
    val playingMessageId = remember(person.id) { mutableStateOf<String?>(null) }
    val loadingAudioId = remember(person.id) { mutableStateOf<String?>(null) }
    // Server conversation id for voice turns, with an empty string meaning none yet.
    // finishVoiceRecording sends null while it is blank and replaces it when a reply carries a
    // different non-blank id.
    val chatId = remember(person.id) { mutableStateOf(person.chatId ?: "") }

    // Voice needs both a non-blank genealogyId and a non-blank memberId. Otherwise toggleVoiceMode
    // and startVoiceRecording only set an error text and return.
    val voiceServiceAvailable = !person.genealogyId.isNullOrBlank() && !person.memberId.isNullOrBlank()

    // Only a non-blank id from the caller overwrites the held one. A null or blank chatId keeps
    // what is held, including an id learned from a voice reply.
    LaunchedEffect(person.chatId) {
        if (!person.chatId.isNullOrBlank()) chatId.value = person.chatId
    }

    // 转写计时，每秒本地递增，最多计到 180 秒
    LaunchedEffect(voiceProcessing.value) {
        // The effect restarts on both transitions. Turning processing on shows 0 and counts up.
        // Turning it off zeroes the counter again and skips the loop, because voiceProcessing is
        // already false.
        var elapsed = 0
        voiceProcessingSeconds.intValue = 0
        while (voiceProcessing.value && elapsed < 180) {
            delay(1_000)
            elapsed++
            voiceProcessingSeconds.intValue = elapsed
        }
    }

    // Runs when the screen leaves composition or `person.id` changes. It stops the recording timer,
    // discards any recording in progress and releases the player.
    DisposableEffect(person.id) {
        RecorderAndPlayerDisposable(recorder, audioPlayer, timerJob)
    }

    // A grant switches to voice mode, closes the action panel and drops focus to hide the
    // keyboard; a denial keeps text input and says why.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        voicePermissionResult(focusManager, voiceMode, voiceError, showActions, granted)
    }

    // The welcome message's id is built from the person id, so its LazyColumn key stays the same
    // across recompositions and differs between people.
    val initialMessages = remember(person.id) {
        listOf(
            ChatMessage(id = "welcome-${person.id}", role = ChatRole.ASSISTANT, text = "${person.addressAs}，今天想说什么？我会按档案里保存的语气陪你聊一会儿。不知道的事，我不会替${person.name}编造。", time = "现在")
        )
    }
    // Chooses between the caller's list and the single welcome message; an empty `messages`
    // selects the welcome message.
    val visibleMessages = if (messages.isEmpty()) initialMessages else messages
    // Voice playback reads the list when its download ends, so messages that arrived meanwhile stay.
    val latestMessages = rememberUpdatedState(visibleMessages)

    // Re-scrolls when a message is added, when sending or transcription starts or stops, or when
    // the action panel toggles. The target is the last message, not the trailing pending row.
    LaunchedEffect(visibleMessages.size, sending.value, voiceProcessing.value, showActions.value) {
        if (visibleMessages.isNotEmpty()) listState.animateScrollToItem(visibleMessages.lastIndex)
    }

    // imePadding lifts the whole column above the keyboard, including the input bar and the action
    // panel. Status bar padding is added only when applyStatusBarPadding is true.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ChatBackground)
            .then(if (applyStatusBarPadding) Modifier.statusBarsPadding() else Modifier)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header shows the raw modelLabel. ChatModelDisplayLabel is used only by
        // ChatAvatarHeader.
        ChatHeader(person, modelLabel, onBack, onOpenProfile, showBackButton)

        // weight(1f) gives the list all the height left between the header, the error banner, the
        // input bar and the panel.
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            // Items are keyed by message id. A pending voice bubble later replaced by a copy with
            // the same id therefore stays the same item. LazyColumn does not accept two items with
            // the same key.
            itemsIndexed(visibleMessages, key = { _, message -> message.id }) { _, message ->
                ChatBubble(
                    message = message,
                    person = person,
                    playing = playingMessageId.value == message.id,
                    loadingAudio = loadingAudioId.value == message.id,
                    onPlayVoice = PlayVoiceMessageAction(message, audioPlayer, person, scope, playingMessageId, voiceError, chatId, loadingAudioId, onMessagesChange, latestMessages, api, session)
                )
            }
            // A pending row under the last bubble while a reply or transcription is on its way.
            if (sending.value || voiceProcessing.value) item {
                VoiceProcessingItem(voiceProcessing, voiceProcessingSeconds)
            }
        }

        // The banner shows whenever voiceError holds text. Only the voice paths and the permission
        // callback write it, and writing null hides it.
        voiceError.value?.let { error ->
            Text(
                error,
                modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF3E8)).padding(horizontal = 14.dp, vertical = 7.dp),
                style = MaterialTheme.typography.labelMedium,
                color = Color(0xFF9A4E1E)
            )
        }

        // Each callback hands the remembered holders themselves to a top-level helper, so the
        // helpers change screen state without going through recomposition. The lambdas capture
        // visibleMessages from this composition, and the helpers build new lists on that base.
        ChatInputBar(
            value = input.value,
            onValueChange = { input.value = it },
            sending = sending.value,
            voiceMode = voiceMode.value,
            recording = recording.value,
            recordingSeconds = recordingSeconds.intValue,
            voiceProcessing = voiceProcessing.value,
            showActions = showActions.value,
            onToggleVoiceMode = {
                toggleVoiceMode(voiceServiceAvailable, context, focusManager, micPermissionLauncher, voiceProcessing, sending, voiceMode, recorder, recording, timerJob, recordingSeconds, voiceError, showActions)
            },
            onRecordStart = {
                startVoiceRecording(voiceServiceAvailable, context, micPermissionLauncher, recorder, recording, voiceProcessing, sending, voiceError, scope, recordingSeconds, showActions, timerJob, visibleMessages, onMessagesChange, onChatSessionChanged, api, session, person, chatId)
            },
            onRecordFinish = { finishVoiceRecording(recorder, scope, recording, timerJob, recordingSeconds, voiceError, voiceProcessing, visibleMessages, onMessagesChange, onChatSessionChanged, context, api, session, person, chatId) },
            onRecordCancel = { cancelVoiceRecording(recorder, recording, timerJob, recordingSeconds) },
            onSend = { submit(visibleMessages, onMessagesChange, conversationEngine, person, input, sending, showActions, focusManager, scope, input.value) },
            onToggleActions = {
                focusManager.clearFocus()
                showActions.value = !showActions.value
            },
            compact = compact
        )

        // Each tile closes the panel before it calls the caller's action, so the panel is already
        // collapsing when the next screen or call opens.
        AnimatedVisibility(showActions.value, enter = expandVertically(), exit = shrinkVertically()) {
            ChatActionPanel(compact, { showActions.value = false; onVoiceCall() }, { showActions.value = false; onVideoCall() }, { showActions.value = false; onOpenProfile() }, { showActions.value = false; onArchive() })
        }
    }
}

/**
 * Alternative header. It shows a back glyph, the relationship above the name, the label from
 * ChatModelDisplayLabel, and a portrait button that opens the profile. The name column and the
 * label both use weight(1f), so they split the free width evenly.
 */
@Composable
private fun ChatAvatarHeader(person: MemoriamPerson, modelLabel: String, onBack: () -> Unit, onOpenProfile: () -> Unit, showBack: Boolean) {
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
                Text(person.relationship, style = MaterialTheme.typography.labelMedium, color = ChatMuted)
                Text(person.name, color = ChatInk, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
            }
            Text(ChatModelDisplayLabel(modelLabel, person), style = MaterialTheme.typography.labelMedium, color = ChatMuted, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            IconButton(onClick = onOpenProfile) {
                PortraitArt(person, Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)))
            }
        }
    }
}

/**
 * Alternative input bar with a single-line OutlinedTextField. In compact mode it adds 76 dp of
 * padding under the bar and keeps an 8 dp bottom inset inside the row instead of 12 dp.
 */
@Composable
private fun ChatCanvasInputBar(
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
    Surface(color = ChatBar, modifier = Modifier.padding(bottom = if (compact) 76.dp else 0.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp)
                .padding(top = 8.dp, bottom = if (compact) 8.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The same button enters and leaves voice mode. The icon turns green with a tinted
            // background while voice mode is on.
            IconButton(onClick = onToggleVoiceMode, modifier = Modifier.size(48.dp)) {
                ChatVoiceModeIcon(active = voiceMode)
            }
            // In voice mode the hold-to-record button takes the text field's place and its weight,
            // so the send and plus buttons keep their positions.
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
            // Send works only when nothing is pending, no recording runs and the input has
            // non-space text. The glyph colour follows the same three checks.
            IconButton(onClick = onSend, enabled = !sending && !recording && input.isNotBlank()) {
                Text("➤", color = if (sending || recording || input.isBlank()) ChatMuted else ChatGreen, style = MaterialTheme.typography.titleLarge)
            }
            IconButton(onClick = onToggleActions) {
                ChatPlusIcon(active = showActions)
            }
        }
    }
}

/**
 * Alternative action panel with six items in one row, its height fixed at 484 or 438 dp. The first
 * two items are disabled and have no-op clicks. The profile and archive items draw the same
 * Archive glyph.
 */
@Composable
private fun ChatPaletteActionPanel(compact: Boolean, onVoiceCall: () -> Unit, onVideoCall: () -> Unit, onProfile: () -> Unit, onArchive: () -> Unit) {
    Surface(color = ChatActionBackground) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (compact) 484.dp else 438.dp)
                .padding(horizontal = 18.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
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
            ChatActionItem("归档", "语音", "保存到文档", action = {
                ChatPaletteActionIcon(ChatPaletteAction.Archive, enabled = true)
            }, onClick = onArchive)
        }
    }
}

/**
 * A circular tile with a title, an optional subtitle and an availability line. When enabled is
 * false, clickable ignores taps and the title and availability text turn muted.
 */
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
        // A blank subtitle, such as "" for the call items, leaves out the middle line altogether.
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

/**
 * Alternative hold-to-record button. A long press starts recording. While `recording` is true, a
 * pointer watcher decides what happens on release: a drag well above the button arms cancellation,
 * and letting go then cancels, otherwise it finishes. While processing, the click handling is
 * disabled.
 */
@OptIn(ExperimentalFoundationApi::class)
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
    // The fill animates linearly over 850 ms toward seconds / 60. Twelve seconds gives a target of
    // 0.2, and the fill glides there rather than jumping on each tick.
    val progress by animateFloatAsState(
        targetValue = seconds / MAX_VOICE_SECONDS.toFloat(),
        animationSpec = tween(durationMillis = 850, easing = LinearEasing),
        label = "voice-progress"
    )
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Set when the drag is far enough up to cancel. Each new long press clears it before onStart
    // runs, so a new recording never starts armed.
    var previewCancel by remember { mutableStateOf(false) }
    // Priority runs from processing, to armed cancel, to recording or pressed, to idle. Processing
    // therefore shows the neutral line colour even if the other flags are set.
    val background = when {
        processing -> ChatLine
        previewCancel -> Color(0xffFDE7E7)
        recording || pressed -> Color(0xffDDE8D1)
        else -> ChatBubble
    }
    // Text follows the same priority. While recording, the armed-cancel text replaces the running
    // count.
    val content = when {
        processing -> "正在转写…"
        recording && previewCancel -> "松手取消"
        recording -> "松手发送 · 上滑取消 · ${seconds}s"
        pressed -> "继续按住…"
        else -> "按住说话 · ${seconds}s"
    }

    Box(
        modifier = modifier
            .height(if (recording) 62.dp else 48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .then(
                if (recording) Modifier.semantics {
                    // Added only while recording. Accessibility services then read "recording",
                    // the progress against 60 seconds and what releasing will do, joined with a
                    // Chinese comma.
                    traversalIndex = 1f
                    stateDescription = listOf("录音中", "进度约$seconds/${MAX_VOICE_SECONDS}秒", if (previewCancel) "松手取消" else "松手发送")
                        .joinToString("，")
                } else Modifier
            )
            .drawBehind {
                // Drawn only while recording. Progress is clamped to 0..1, so an animation
                // overshoot or a count above 60 still fills the width exactly.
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
                    // pointerInput is keyed on Unit and only present while recording, so it starts
                    // when recording turns on and goes away when it turns off. It watches only the
                    // first pointer. Positions are relative to the box, so a y below -70 means the
                    // finger is more than 70 px above the top edge.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            val change = event.changes.firstOrNull() ?: continue
                            if (!change.pressed) {
                                // On release, an armed cancel calls onCancel and anything else
                                // calls onFinish. The break stops the watcher, so one gesture ends
                                // the recording once.
                                if (previewCancel) onCancel() else onFinish()
                                break
                            } else {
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

/**
 * Draws a microphone inside a 26 dp canvas: a filled capsule, an outlined cradle, a stem and a
 * base, all placed as fractions of the canvas size. When active it uses green and adds a faint
 * rounded background. ChatPlainBubble also uses it as its "playing" mark.
 */
@Composable
private fun ChatVoiceModeIcon(active: Boolean) {
    Canvas(Modifier.size(26.dp)) {
        val stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
        val color = if (active) ChatGreen else ChatInk
        if (active) {
            drawRoundRect(color.copy(alpha = 0.14f), Offset.Zero, size, CornerRadius(8.dp.toPx()))
        }
        drawRoundRect(color, Offset(size.width * 0.36f, size.height * 0.10f), Size(size.width * 0.28f, size.height * 0.48f), CornerRadius(size.width * 0.14f))
        drawRoundRect(color, Offset(size.width * 0.22f, size.height * 0.31f), Size(size.width * 0.56f, size.height * 0.45f), CornerRadius(size.width * 0.28f), style = stroke)
        drawLine(color, Offset(size.width * 0.50f, size.height * 0.76f), Offset(size.width * 0.50f, size.height * 0.88f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.36f, size.height * 0.88f), Offset(size.width * 0.64f, size.height * 0.88f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
    }
}

/**
 * A plus inside a circle whose radius is 0.43 of the shorter side, so it stays round on a canvas
 * that is not square. When active, the circle is also filled with faint green.
 */
@Composable
private fun ChatPlusIcon(active: Boolean) {
    Canvas(Modifier.size(26.dp)) {
        val color = if (active) ChatGreen else ChatInk
        val center = Offset(size.width / 2f, size.height / 2f)
        val radius = size.minDimension * 0.43f
        if (active) {
            drawCircle(color.copy(alpha = 0.14f), radius, center)
        }
        drawCircle(color, radius, center, style = Stroke(2.dp.toPx()))
        drawLine(color, Offset(size.width * 0.5f, size.height * 0.30f), Offset(size.width * 0.5f, size.height * 0.70f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.30f, size.height * 0.5f), Offset(size.width * 0.70f, size.height * 0.5f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
    }
}

/** The glyphs ChatPaletteActionIcon draws. */
private enum class ChatPaletteAction { Image, Video, Phone, VideoCall, Archive }

/**
 * The colour is chosen before Canvas because enabled is a composable input. The glyphs mix fixed
 * dp offsets with fractions of the 28 dp size.
 */
@Composable
private fun ChatPaletteActionIcon(action: ChatPaletteAction, enabled: Boolean) {
    val color = if (enabled) ChatInk else ChatMuted
    Canvas(Modifier.size(28.dp)) {
        val stroke = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        // The when covers every enum constant, so adding one to ChatPaletteAction means adding a
        // branch here before the code compiles.
        when (action) {
            ChatPaletteAction.Image -> {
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
                // An outline built from curves and straight segments and closed back to its start,
                // then drawn only as a stroke.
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
                // The body takes the left 72 % of the width. A closed trapezoid sits on the right,
                // and a circle with a half arc below it is drawn inside the body.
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
                // A lid line at 7 dp, an outlined box under it, and two short horizontal lines at
                // 17 and 23 dp across the middle.
                drawLine(color, Offset(7.dp.toPx(), 7.dp.toPx()), Offset(size.width - 7.dp.toPx(), 7.dp.toPx()), 2.dp.toPx(), StrokeCap.Round)
                drawRoundRect(color, Offset(3.dp.toPx(), 10.dp.toPx()), Size(size.width - 6.dp.toPx(), size.height - 13.dp.toPx()), CornerRadius(5.dp.toPx()), style = stroke)
                drawLine(color, Offset(size.width * .34f, 17.dp.toPx()), Offset(size.width * .66f, 17.dp.toPx()), 2.dp.toPx(), StrokeCap.Round)
                drawLine(color, Offset(size.width * .30f, 23.dp.toPx()), Offset(size.width * .70f, 23.dp.toPx()), 2.dp.toPx(), StrokeCap.Round)
            }
        }
    }
}

/**
 * Alternative bubble. User messages sit on the right at 72 % width and replies on the left at 82
 * %. Text is cut with an ellipsis after 8 lines for the user and 12 for replies. A short label
 * marks any message that has evidence ids.
 */
@Composable
private fun ChatPlainBubble(
    message: ChatMessage,
    playing: Boolean = false,
    loadingAudio: Boolean = false,
    onPlayVoice: () -> Unit = {}
) {
    val mine = message.role == ChatRole.USER
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Column(
            modifier = Modifier
                .fillMaxWidth(if (mine) 0.72f else 0.82f)
                .background(if (mine) Color(0xffDDE8D1) else Color.White, RoundedCornerShape(9.dp))
                .border(1.dp, Color(0xffECE9DD), RoundedCornerShape(9.dp))
                .padding(10.dp, 8.dp)
        ) {
            // Voice messages get a play row above the text. Without cached audio the button is
            // disabled and shows a hollow mark.
            if (message.kind == ChatMessageKind.VOICE) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Tapping is possible only when the message holds audio bytes. The mark shows
                    // a spinner while loading, then the active mic while playing, and otherwise a
                    // play or hollow glyph.
                    IconButton(
                        onClick = onPlayVoice,
                        modifier = Modifier.size(32.dp),
                        enabled = message.audio != null
                    ) {
                        when {
                            loadingAudio -> CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            playing -> ChatVoiceModeIcon(active = true)
                            else -> Text(if (message.audio == null) "○" else "▶", color = ChatInk, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                    Text("语音", color = ChatInk, style = MaterialTheme.typography.labelMedium)
                }
            }
            Text(message.text, color = ChatInk, style = MaterialTheme.typography.bodyMedium, maxLines = if (mine) 8 else 12, overflow = TextOverflow.Ellipsis)
            if (message.evidenceIds.isNotEmpty()) {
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

/**
 * Outlined button with a rounded shape and a text label.
 */
@Composable
private fun MiniAction(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, shape = RoundedCornerShape(13.dp)) { Text(label) }
}

/**
 * Keywords are tested in order against the model name `modelLabel`. A value containing both "spark"
 * and "lite", such as "spark-lite", gets the first label.
 */
private fun ChatModelDisplayLabel(modelLabel: String, person: MemoriamPerson): String = when {
    modelLabel.contains("spark", ignoreCase = true) -> "讯飞星火认真模式"
    // Reached only when "spark" did not match. A label such as "llama-8b" gets the second text
    // because it contains "8b".
    modelLabel.contains("lite", ignoreCase = true) || modelLabel.contains("8b", ignoreCase = true) -> "讯飞星火日常模式"
    modelLabel.contains("glm", ignoreCase = true) || modelLabel.contains("zhipu", ignoreCase = true) -> "智谱 GLM 影视模式"
    // `modelLabel` is shown as it is only when no keyword matches. If it is blank, a
    // not-configured text is shown.
    modelLabel.contains("local", ignoreCase = true) -> "本地直连"
    else -> modelLabel.ifBlank { "未配置聊天模型" }
}

// Top-level helpers of the chat screen: the state getters and setters for the
// chat input, sending, action, voice, playback and chat id fields, the voice
// permission callback, the voice recording cancel step, and the mapping from a
// voice failure to a message for the user.

private fun getInput(input: MutableState<String>): String {
    // Plain accessors over the remembered holders. Each reads or writes the holder's value, so a
    // write recomposes every reader just like a direct assignment.
    return input.value
}

private fun setInput(input: MutableState<String>, value: String) {
    input.value = value
}

private fun getSending(sending: MutableState<Boolean>): Boolean {
    return sending.value
}

private fun setSending(sending: MutableState<Boolean>, value: Boolean) {
    sending.value = value
}

private fun setShowActions(showActions: MutableState<Boolean>, value: Boolean) {
    showActions.value = value
}

private fun getShowActions(showActions: MutableState<Boolean>): Boolean {
    return showActions.value
}

private fun getVoiceMode(voiceMode: MutableState<Boolean>): Boolean {
    return voiceMode.value
}

private fun setVoiceMode(voiceMode: MutableState<Boolean>, value: Boolean) {
    voiceMode.value = value
}

private fun getRecording(recording: MutableState<Boolean>): Boolean {
    return recording.value
}

private fun setRecording(recording: MutableState<Boolean>, value: Boolean) {
    recording.value = value
}

private fun getRecordingSeconds(recordingSeconds: MutableIntState): Int {
    return recordingSeconds.intValue
}

private fun setRecordingSeconds(recordingSeconds: MutableIntState, value: Int) {
    recordingSeconds.intValue = value
}

fun getVoiceProcessing(voiceProcessing: MutableState<Boolean>): Boolean {
    return voiceProcessing.value
}

private fun setVoiceProcessing(voiceProcessing: MutableState<Boolean>, value: Boolean) {
    voiceProcessing.value = value
}

fun getVoiceProcessingSeconds(voiceProcessingSeconds: MutableIntState): Int {
    return voiceProcessingSeconds.intValue
}

private fun setVoiceProcessingSeconds(voiceProcessingSeconds: MutableIntState, value: Int) {
    voiceProcessingSeconds.intValue = value
}

private fun getVoiceError(voiceError: MutableState<String?>): String? {
    return voiceError.value
}

private fun setVoiceError(voiceError: MutableState<String?>, value: String?) {
    voiceError.value = value
}

fun getTimerJob(timerJob: MutableState<Job?>): Job? {
    return timerJob.value
}

private fun setTimerJob(timerJob: MutableState<Job?>, job: Job?) {
    timerJob.value = job
}

fun getPlayingMessageId(playingMessageId: MutableState<String?>): String? {
    return playingMessageId.value
}

private fun setPlayingMessageId(playingMessageId: MutableState<String?>, value: String?) {
    playingMessageId.value = value
}

fun getLoadingAudioId(loadingAudioId: MutableState<String?>): String? {
    return loadingAudioId.value
}

private fun setLoadingAudioId(loadingAudioId: MutableState<String?>, value: String?) {
    loadingAudioId.value = value
}

fun getChatId(chatId: MutableState<String?>): String? {
    return chatId.value
}

private fun setChatId(chatId: MutableState<String?>, value: String?) {
    chatId.value = value
}

private fun voicePermissionResult(
    focusManager: FocusManager,
    voiceMode: MutableState<Boolean>,
    voiceError: MutableState<String?>,
    showActions: MutableState<Boolean>,
    granted: Boolean
) {
    // A grant also clears any earlier error and drops focus. A denial forces voiceMode to false
    // even when the request came from startVoiceRecording while already in voice mode. Neither
    // branch starts a recording, so after a grant the user has to press again.
    if (granted) {
        setVoiceMode(voiceMode, true)
        setVoiceError(voiceError, null)
        focusManager.clearFocus()
        setShowActions(showActions, false)
        return
    }
    setVoiceMode(voiceMode, false)
    setVoiceError(voiceError, "未授予麦克风权限，无法发送语音消息。")
}

private fun cancelVoiceRecording(
    recorder: VoiceSampleRecorder,
    recording: MutableState<Boolean>,
    timerJob: MutableState<Job?>,
    recordingSeconds: MutableIntState,
) {
    // Returns at once when nothing is recording, so a second cancel from a gesture, the toggle or
    // disposal does nothing.
    if (!getRecording(recording)) {
        return
    }
    // The flag is cleared before the timer is cancelled. A tick already past its delay then sees
    // recording false and cannot finish and upload the clip.
    setRecording(recording, false)
    getTimerJob(timerJob)?.cancel()
    setTimerJob(timerJob, null)
    setRecordingSeconds(recordingSeconds, 0)
    // The recorder is told to cancel only after the UI state is reset. The seconds counter is
    // already 0 by then.
    recorder.cancel()
}

internal fun friendlyVoiceError(failure: Throwable): String {
    // The checks run in order. A GenealogyApiException with status 401 asks the user to log in
    // again. A TimeoutCancellationException comes from the 150 s withTimeout in
    // finishVoiceRecording. A message containing the transcription phrase gets a prefix. Anything
    // else shows its own non-blank message. For example, an exception with a blank message falls
    // through to the generic network text.
    return when {
        failure is GenealogyApiException && failure.statusCode == 401 -> "家谱登录已过期，请退出账号后重新登录。"
        failure is TimeoutCancellationException -> "这次语音处理超过 2 分半仍未完成，请检查网络后再试。"
        failure.message?.contains("语音转写") == true -> "没有听清语音：${failure.message}"
        else -> failure.message?.takeIf { it.isNotBlank() } ?: "语音消息发送失败，请检查网络后重试。"
    }
}

// Stops the recorder, reads the recorded audio, sends it for a reply, and updates the
// chat messages and the voice status.
private fun finishVoiceRecording(
    recorder: VoiceSampleRecorder,
    scope: CoroutineScope,
    recording: MutableState<Boolean>,
    timerJob: MutableState<Job?>,
    recordingSeconds: MutableIntState,
    voiceError: MutableState<String?>,
    voiceProcessing: MutableState<Boolean>,
    visibleMessages: List<ChatMessage>,
    onMessagesChange: (List<ChatMessage>) -> Unit,
    onChatSessionChanged: (String) -> Unit,
    context: Context,
    api: GenealogyApiClient,
    session: GenealogySession,
    person: MemoriamPerson,
    chatId: MutableState<String>,
) {
    // Returns when recording already ended. The timer's automatic finish at 60 seconds and the
    // user's release therefore cannot both upload the same clip.
    if (!recording.value) return
    recording.value = false
    timerJob.value?.cancel()
    timerJob.value = null
    // The count moves only on the timer's one-second ticks. A release before the first tick reads
    // 0 and is rejected as too short, even if the finger was down for almost a second.
    val seconds = recordingSeconds.intValue
    if (seconds < 1) {
        recordingSeconds.intValue = 0
        recorder.cancel()
        voiceError.value = "说话时间太短，请按住按钮再说话。"
        return
    }
    // stop() returns a Result. On failure its message is shown, or a fallback, and voiceProcessing
    // is never set, so no pending row appears.
    val uri = recorder.stop().getOrElse {
        recordingSeconds.intValue = 0
        voiceError.value = it.message?.takeIf(String::isNotBlank) ?: "录音保存失败，请重试。"
        return
    }
    // voiceProcessing is set before the coroutine starts. The pending row shows and the voice
    // controls disable right away, even while the bytes are still being read.
    voiceError.value = null
    voiceProcessing.value = true
    // The id is created once so that the pending bubble, its transcript replacement and the error
    // notice all refer to the same message.
    val userMessageId = UUID.randomUUID().toString()
    scope.launch {
        // The file is read on Dispatchers.IO. A null result becomes an exception through error(),
        // and runCatching turns it into the banner text.
        val bytes = runCatching {
            withContext(Dispatchers.IO) {
                context.readAudioBytes(uri)
            } ?: error("无法读取刚录下的语音")
        }.getOrElse {
            voiceProcessing.value = false
            recordingSeconds.intValue = 0
            voiceError.value = it.message?.takeIf(String::isNotBlank) ?: "录音读取失败，请重试。"
            return@launch
        }
        // Fewer than 512 bytes counts as an empty recording. No bubble is added and nothing is
        // sent.
        if (bytes.size < 512) {
            voiceProcessing.value = false
            recordingSeconds.intValue = 0
            voiceError.value = "录音内容为空，请重新说一次。"
            return@launch
        }
        // Show the spoken turn first as a pending voice bubble with its recorded duration.
        val pendingUserMsg = ChatMessage(
            id = userMessageId,
            role = ChatRole.USER,
            text = "",
            kind = ChatMessageKind.VOICE,
            audio = bytes,
            durationMs = seconds * 1000,
        )
        // The pending bubble is added to the list captured when the gesture started. Every later
        // write in this coroutine builds on withPending.
        val withPending = visibleMessages + pendingUserMsg
        onMessagesChange(withPending)

        try {
            // 150_000 ms is 150 seconds. If the call takes longer, withTimeout throws
            // TimeoutCancellationException, and the catch below turns it into the timeout text.
            val turn = withTimeout(150_000) {
                api.sendVoiceMessage(
                    session = session,
                    person = person,
                    audio = bytes,
                    durationSeconds = seconds,
                    chatId = chatId.value.takeIf(String::isNotBlank),
                )
            }
            // The server's id is adopted only when it is non-blank and different. The caller is
            // told once through onChatSessionChanged, and the next turn sends it back.
            if (turn.chatId.isNotBlank() && turn.chatId != chatId.value) {
                chatId.value = turn.chatId
                onChatSessionChanged(turn.chatId)
            }
            // The user's bubble keeps its id, audio and duration and gains the trimmed transcript.
            // A notice is attached only when the transcript came back blank.
            val userVoice = pendingUserMsg.copy(
                text = turn.transcript.trim(),
                notice = if (turn.transcript.isBlank()) {
                    turn.asrError.takeIf(String::isNotBlank)
                        ?: "没有听清，请靠近手机再说一次。"
                } else {
                    null
                },
            )
            // Replaces by id rather than appending, so the voice bubble keeps its place and its
            // LazyColumn key.
            val withTranscript = withPending.map { msg ->
                if (msg.id == userMessageId) userVoice else msg
            }
            // A reply is added only when its trimmed text is non-blank. It uses the server's
            // message id if there is one, otherwise a random id. It becomes a VOICE message only
            // when hasReplyAudio is true.
            val afterReply = withTranscript + buildList {
                val replyText = turn.replyText.trim()
                if (replyText.isNotBlank()) {
                    add(
                        ChatMessage(
                            id = turn.replyMessageId.takeIf(String::isNotBlank)
                                ?: UUID.randomUUID().toString(),
                            role = ChatRole.ASSISTANT,
                            text = replyText,
                            kind = if (turn.hasReplyAudio) ChatMessageKind.VOICE
                                else ChatMessageKind.TEXT,
                            audio = turn.replyAudio,
                            notice = turn.speechError.takeIf(String::isNotBlank),
                        ),
                    )
                }
            }
            onMessagesChange(afterReply)
            // The banner picks the first problem in this order: blank transcript, then blank
            // reply, then missing reply audio. For a transcript and reply that are both present,
            // with no audio and a blank speechError, the fallback text about speech synthesis is
            // shown.
            voiceError.value = when {
                turn.transcript.isBlank() -> turn.asrError.takeIf(String::isNotBlank)
                    ?: "没有听清，请靠近手机再说一次。"
                turn.replyText.isBlank() ->
                    "已经识别出语音，但这次没有生成有效回复，请再说一次。"
                !turn.hasReplyAudio -> turn.speechError.takeIf(String::isNotBlank)
                    ?: "先人回复已生成，但语音合成暂不可用，已显示文字。"
                else -> null
            }
        } catch (error: Exception) {
            // On any exception the pending bubble stays, carrying the friendly text as its notice,
            // and no reply is added. The same text goes to the banner.
            val friendly = friendlyVoiceError(error)
            onMessagesChange(
                withPending.map { msg ->
                    if (msg.id == userMessageId) msg.copy(notice = friendly)
                    else msg
                },
            )
            voiceError.value = friendly
        } finally {
            // Runs on success, failure and timeout alike, so the pending row and the counter are
            // always cleared.
            voiceProcessing.value = false
            recordingSeconds.intValue = 0
        }
    }
}

private fun startVoiceRecording(
    voiceServiceAvailable: Boolean,
    context: android.content.Context,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recorder: VoiceSampleRecorder,
    recording: MutableState<Boolean>,
    voiceProcessing: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    voiceError: MutableState<String?>,
    scope: CoroutineScope,
    recordingSeconds: MutableIntState,
    showActions: MutableState<Boolean>,
    timerJob: MutableState<Job?>,
    visibleMessages: List<ChatMessage>,
    onMessagesChange: (List<ChatMessage>) -> Unit,
    onChatSessionChanged: (String) -> Unit,
    api: GenealogyApiClient,
    session: GenealogySession,
    person: MemoriamPerson,
    chatId: MutableState<String>,
) {
    // Ignores presses while a recording, a transcription or a text reply is running.
    if (recording.value || voiceProcessing.value || sending.value) return
    // The service check comes before the permission check, so people without voice service never
    // trigger a permission prompt.
    if (!voiceServiceAvailable) {
        voiceError.value = "这个人物还没有启用家谱语音服务。"
        return
    }
    val permissionGranted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
    if (!permissionGranted) {
        // Only asks for permission and returns. The result callback does not start recording, so
        // the press that asked records nothing.
        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    voiceError.value = null
    // start() returns a Result. Only on success is the UI switched to recording and the timer
    // launched.
    recorder.start()
        .onSuccess {
            recording.value = true
            recordingSeconds.intValue = 0
            showActions.value = false
            // Any leftover timer is cancelled before the new one is stored, so two counters never
            // run together.
            timerJob.value?.cancel()
            // Counts the recording time each second and stops on its own at 60 seconds.
            timerJob.value = scope.launch {
                while (recording.value) {
                    delay(1_000)
                    // Rechecks after the delay. A release during the wait then ends the loop
                    // instead of adding one more second.
                    if (!recording.value) break
                    recordingSeconds.intValue += 1
                    // On the 60th tick the timer finishes the recording itself.
                    // finishVoiceRecording cancels this job through timerJob, but the call has no
                    // suspension point before it launches the upload in a separate scope
                    // coroutine, so it still runs to the end.
                    if (recordingSeconds.intValue >= MAX_VOICE_SECONDS) {
                        finishVoiceRecording(
                            recorder,
                            scope,
                            recording,
                            timerJob,
                            recordingSeconds,
                            voiceError,
                            voiceProcessing,
                            visibleMessages,
                            onMessagesChange,
                            onChatSessionChanged,
                            context,
                            api,
                            session,
                            person,
                            chatId,
                        )
                        return@launch
                    }
                }
            }
        }
        .onFailure {
            // On failure the flag stays off and the recorder's message, or a fallback, goes to the
            // banner.
            recording.value = false
            voiceError.value = it.message?.takeIf(String::isNotBlank) ?: "麦克风无法启动，请检查录音权限。"
        }
}

private fun toggleVoiceMode(
    voiceServiceAvailable: Boolean,
    context: android.content.Context,
    focusManager: androidx.compose.ui.focus.FocusManager,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    voiceProcessing: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    voiceMode: MutableState<Boolean>,
    recorder: VoiceSampleRecorder,
    recording: MutableState<Boolean>,
    timerJob: MutableState<Job?>,
    recordingSeconds: MutableIntState,
    voiceError: MutableState<String?>,
    showActions: MutableState<Boolean>,
) {
    // Does nothing while a text reply or a transcription is pending. ChatInputBar also disables
    // the button in those states.
    if (voiceProcessing.value || sending.value) return
    // Leaving voice mode first cancels any recording that is still running, then clears the
    // banner.
    if (voiceMode.value) {
        cancelVoiceRecording(recorder, recording, timerJob, recordingSeconds)
        voiceMode.value = false
        voiceError.value = null
        return
    }
    if (!voiceServiceAvailable) {
        voiceError.value = "这个人物还没有启用家谱语音服务。"
        return
    }
    val permissionGranted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
    // Without permission the request goes out and voice mode stays off. voicePermissionResult
    // turns it on if the user grants access.
    if (!permissionGranted) {
        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // Clearing focus hides the keyboard, and closing the panel leaves room for the record button.
    voiceMode.value = true
    voiceError.value = null
    focusManager.clearFocus()
    showActions.value = false
}

@Composable
private fun ChatHeader(
    person: MemoriamPerson,
    modelLabel: String,
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
    showBackButton: Boolean
) {
    // The name and status column takes the free width and opens the profile when tapped. The
    // trailing ellipsis button does the same.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(ChatBar)
            .border(0.5.dp, ChatLine)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showBackButton) {
            IconButton(
                onClick = onBack
            ) { Text("‹", color = ChatInk) }
        } else {
            // When the back button is hidden, a 44 dp spacer takes its place at the start of the
            // row.
            Spacer(Modifier.width(44.dp))
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onOpenProfile),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = person.name,
                style = MaterialTheme.typography.titleMedium,
                color = ChatInk,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Blank parts are dropped before joining. A blank relationship with the label "x"
            // gives "x · AI 缅怀形象". The raw modelLabel is shown here, not the text from
            // ChatModelDisplayLabel.
            val status = listOf(person.relationship, modelLabel, "AI 缅怀形象")
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            Text(
                text = status,
                style = MaterialTheme.typography.labelMedium,
                color = ChatMuted,
                fontSize = 10.sp,
                maxLines = 1
            )
        }
        IconButton(
            onClick = onOpenProfile
        ) { Text("⋯", color = ChatInk) }
    }
}

private fun submit(
    visibleMessages: List<ChatMessage>,
    onMessagesChange: (List<ChatMessage>) -> Unit,
    conversationEngine: ConversationEngine,
    person: MemoriamPerson,
    inputState: MutableState<String>,
    sendingState: MutableState<Boolean>,
    showActions: MutableState<Boolean>,
    focusManager: FocusManager,
    scope: CoroutineScope,
    rawInput: String
) {
    // Trims before checking, so input made only of spaces sends nothing. A second send while a
    // reply is pending is ignored.
    val text = rawInput.trim()
    if (text.isEmpty() || sendingState.value) return
    val userMessage = ChatMessage(
        id = UUID.randomUUID().toString(),
        role = ChatRole.USER,
        text = text
    )
    // When the list was empty, visibleMessages holds the welcome message, so it is saved together
    // with the user's first message.
    val updatedBeforeReply = visibleMessages + userMessage
    // The list is updated before the input is cleared and sending is set. The user's message shows
    // even if the reply never arrives.
    onMessagesChange(updatedBeforeReply)
    inputState.value = ""
    sendingState.value = true
    showActions.value = false
    focusManager.clearFocus()
    scope.launch {
        // Waits 650 ms before calling the engine, so the pending row shows for at least that long.
        delay(650)
        val reply = runCatching {
            conversationEngine.reply(
                ConversationRequest(
                    userText = text,
                    persona = person,
                    recentMessages = updatedBeforeReply.takeLast(8)
                )
            )
        }.getOrElse {
            // Any failure becomes a normal assistant message marked uncertain, with the
            // exception's message, or a fallback, as its notice.
            ConversationReply(
                text = "暂时没能连接到对话服务，请稍后再试。",
                uncertain = true,
                notice = it.message ?: "连接失败"
            )
        }
        // Appends the reply to updatedBeforeReply, the list as it stood just after the user's
        // message.
        onMessagesChange(
            updatedBeforeReply + ChatMessage(
                id = UUID.randomUUID().toString(),
                role = ChatRole.ASSISTANT,
                text = reply.text,
                evidenceIds = reply.evidenceIds,
                uncertain = reply.uncertain,
                notice = reply.notice,
                time = "刚刚"
            )
        )
        // Always reached once the engine returns or fails, because runCatching absorbs the error.
        // Send then works again.
        sendingState.value = false
    }
}

// Draws one chat message: the person's portrait on the left for replies, the user's avatar on the right.
@Composable
private fun ChatBubble(
    message: ChatMessage,
    person: MemoriamPerson,
    playing: Boolean,
    loadingAudio: Boolean,
    onPlayVoice: () -> Unit,
) {
    // Replies get the person's portrait and a spacer before the bubble, and user messages get a
    // spacer and a generic avatar after it. The sides therefore mirror each other around a bubble
    // 76 % wide.
    val isUser = message.role == ChatRole.USER
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (!isUser) {
            PortraitArt(person, Modifier.size(34.dp).clip(RoundedCornerShape(4.dp)))
            Spacer(Modifier.width(8.dp))
        }
        // The corner next to the speaker's avatar is square and the other three are rounded 5 dp,
        // so the bubble points toward whoever sent it.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.76f)
                .clip(
                    RoundedCornerShape(
                        topStart = if (isUser) 5.dp else 0.dp,
                        topEnd = if (isUser) 0.dp else 5.dp,
                        bottomEnd = 5.dp,
                        bottomStart = 5.dp,
                    ),
                )
                .background(if (isUser) ChatGreen else ChatBubble)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // A voice message shows its player row and, if present, the transcript in dimmed 14 sp
            // text. Text messages use the larger body style.
            if (message.kind == ChatMessageKind.VOICE) {
                VoiceMessageContent(message, isUser, playing, loadingAudio, onPlayVoice)
                if (message.text.isNotBlank()) {
                    Text(
                        text = message.text,
                        style = MaterialTheme.typography.bodyMedium,
                        color = ChatInk.copy(alpha = 0.72f),
                        fontSize = 14.sp,
                    )
                }
            } else {
                Text(message.text, style = MaterialTheme.typography.bodyLarge, color = ChatInk)
            }
            if (!isUser && message.evidenceIds.isNotEmpty()) {
                // Only the first two evidence ids are looked up in person.evidence, and unknown
                // ids are skipped. With ids [a, b, c] where only c is known, nothing is shown,
                // because c is never reached.
                message.evidenceIds.take(2).forEach { id ->
                    person.evidence.firstOrNull { it.id == id }?.let { evidence ->
                        Text(
                            text = "引用 · ${evidence.title}",
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color(0xFFF1F1F1))
                                .padding(horizontal = 7.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = Color(0xFF6E6E6E),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // The "not recorded, no guessing" tag appears only on replies with uncertain set, such
            // as the fallback built in submit.
            if (!isUser && message.uncertain) {
                Text("档案未记录，不作猜测", style = MaterialTheme.typography.labelMedium, color = ChatMuted, fontSize = 10.sp)
            }
            // A notice shows on both sides. It carries transcription problems on user bubbles and
            // speech or connection problems on replies.
            message.notice?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.labelMedium,
                    color = ChatMuted,
                    fontSize = 10.sp,
                )
            }
        }
        if (isUser) {
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFFD7D7D7)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = "我",
                    modifier = Modifier.size(22.dp),
                    tint = Color(0xFF777777),
                )
            }
        }
    }
}

@Composable
private fun ChatInputBar(
    value: String,
    onValueChange: (String) -> Unit,
    sending: Boolean,
    voiceMode: Boolean,
    recording: Boolean,
    recordingSeconds: Int,
    voiceProcessing: Boolean,
    showActions: Boolean,
    onToggleVoiceMode: () -> Unit,
    onRecordStart: () -> Unit,
    onRecordFinish: () -> Unit,
    onRecordCancel: () -> Unit,
    onSend: () -> Unit,
    onToggleActions: () -> Unit,
    compact: Boolean
) {
    // Input row used by ChatScreen. compact shrinks the buttons from 40 to 34 dp, along with the
    // padding and the text size.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ChatBar)
            .border(0.5.dp, ChatLine)
            .padding(horizontal = if (compact) 4.dp else 8.dp, vertical = if (compact) 6.dp else 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Disabled while a text reply or a transcription is pending, matching the guard in
        // toggleVoiceMode. The icon shows the mode a tap switches to.
        IconButton(
            onClick = onToggleVoiceMode,
            modifier = Modifier
                .size(if (compact) 34.dp else 40.dp)
                .clip(CircleShape)
                .border(1.dp, Color(0xFF8A8A8A), CircleShape),
            enabled = !sending && !voiceProcessing
        ) {
            Icon(
                imageVector = if (voiceMode) Icons.Filled.Keyboard else Icons.Filled.Mic,
                contentDescription = if (voiceMode) "切换到文字输入" else "切换到语音消息",
                modifier = Modifier.size(if (compact) 18.dp else 21.dp),
                tint = ChatInk
            )
        }
        Spacer(modifier = Modifier.width(if (compact) 4.dp else 7.dp))
        if (voiceMode) {
            // The record button is disabled in the same two states as the toggle, so no recording
            // can start while either is pending.
            PressToTalkButton(
                recording = recording,
                recordingSeconds = recordingSeconds,
                voiceProcessing = voiceProcessing,
                enabled = !sending && !voiceProcessing,
                onRecordStart = onRecordStart,
                onRecordFinish = onRecordFinish,
                onRecordCancel = onRecordCancel,
                modifier = Modifier.weight(1f)
            )
        } else {
            // Grows from one line up to 4 lines, with a height of at most 96 dp. The keyboard's
            // Send action calls onSend even for blank text, and submit ignores that itself.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = if (compact) 34.dp else 40.dp, max = 96.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.White)
                    .padding(horizontal = if (compact) 8.dp else 11.dp, vertical = if (compact) 7.dp else 10.dp),
                textStyle = TextStyle(
                    color = ChatInk,
                    fontSize = if (compact) 14.sp else 16.sp,
                    lineHeight = if (compact) 19.sp else 22.sp
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { onSend() }),
                maxLines = 4,
                cursorBrush = SolidColor(ChatInk),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder checks for empty text rather than blank text, so a
                        // single space hides it even though send stays hidden.
                        if (value.isEmpty()) {
                            Text(
                                text = "发消息…",
                                color = ChatMuted,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                        innerTextField()
                    }
                }
            )
            // The send button appears only once the text has non-space characters. While sending
            // it stays visible, greyed and disabled.
            if (!value.isBlank()) {
                Spacer(modifier = Modifier.width(if (compact) 4.dp else 6.dp))
                IconButton(
                    onClick = onSend,
                    modifier = Modifier
                        .size(if (compact) 34.dp else 40.dp)
                        .clip(CircleShape)
                        .background(if (sending) ChatGreenPressed.copy(alpha = 0.5f) else ChatGreen),
                    enabled = !sending
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = "发送",
                        modifier = Modifier.size(if (compact) 18.dp else 21.dp),
                        tint = ChatInk
                    )
                }
            }
        }
        Spacer(modifier = Modifier.width(if (compact) 3.dp else 5.dp))
        // Disabled while recording or transcribing, so the panel cannot open over an active voice
        // turn.
        IconButton(
            onClick = onToggleActions,
            modifier = Modifier
                .size(if (compact) 34.dp else 40.dp)
                .clip(CircleShape)
                .border(1.dp, Color(0xFF8A8A8A), CircleShape),
            enabled = !recording && !voiceProcessing
        ) {
            Icon(
                imageVector = if (showActions) Icons.Filled.Close else Icons.Filled.Add,
                contentDescription = if (showActions) "收起操作" else "更多操作",
                modifier = Modifier.size(if (compact) 19.dp else 23.dp),
                tint = ChatInk
            )
        }
    }
}

@Composable
private fun MessageInputBar(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    isSending: Boolean
) {
    // Single-line field disabled while sending. The keyboard's Send action and the trailing icon
    // both call onSend.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = { Text("Say nothing, just log persistence.") },
        singleLine = true,
        enabled = !isSending,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
        keyboardActions = KeyboardActions(onSend = { onSend() }),
        shape = RoundedCornerShape(28.dp),
        modifier = Modifier.fillMaxWidth(),
        trailingIcon = {
            IconButton(
                onClick = onSend,
                enabled = !isSending
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Send,
                    contentDescription = "发送"
                )
            }
        }
    )
}

@Composable
private fun PressToTalkButton(
    recording: Boolean,
    recordingSeconds: Int,
    voiceProcessing: Boolean,
    enabled: Boolean,
    onRecordStart: () -> Unit,
    onRecordFinish: () -> Unit,
    onRecordCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The gesture block restarts only when `enabled` changes. These holders let it call the latest
    // callbacks, and the state they capture, without restarting.
    val currentOnRecordStart = rememberUpdatedState(onRecordStart)
    val currentOnRecordFinish = rememberUpdatedState(onRecordFinish)
    val currentOnRecordCancel = rememberUpdatedState(onRecordCancel)
    Button(
        onClick = {},
        modifier = modifier
            .height(52.dp)
            .pointerInput(enabled) {
                // Button's onClick is empty, and the whole press lifecycle happens in this block.
                // Each loop handles one touch from down to release or cancel.
                awaitEachGesture {
                    // requireUnconsumed = false lets this block see the down even when another
                    // handler in the Button has already consumed it.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    if (!enabled) return@awaitEachGesture
                    // Starts on touch down, with no long-press delay. If startVoiceRecording
                    // returns early, for example to ask for permission, the release still calls
                    // finish, which returns because recording never turned on.
                    currentOnRecordStart.value()
                    val pointerId = down.id
                    var finished = false
                    do {
                        val event = awaitPointerEvent()
                        // Follows the finger that went down, falling back to the first change when
                        // that id is missing from the event.
                        val pointer = event.changes.firstOrNull { it.id == pointerId }
                            ?: event.changes.firstOrNull()
                        if (pointer != null) {
                            // Moving outside any edge while still pressed cancels at once; moving
                            // up is one such case. With a 300 px wide button, x = -5 or x = 305
                            // cancels just as y < 0 does.
                            if (pointer.pressed &&
                                (pointer.position.x < 0f || pointer.position.x > size.width ||
                                    pointer.position.y < 0f || pointer.position.y > size.height)
                            ) {
                                finished = true
                                currentOnRecordCancel.value()
                            } else if (!pointer.pressed) {
                                finished = true
                                currentOnRecordFinish.value()
                            }
                        }
                    } while (!finished)
                }
            },
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (recording) Color(0xFFC94B42) else Color.White,
            contentColor = if (recording) Color.White else ChatInk,
            disabledContainerColor = Color(0xFFE8E8E0),
            disabledContentColor = ChatMuted
        ),
        shape = RoundedCornerShape(8.dp),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
    ) {
        // Processing wins over recording. The recording label shows the live seconds from the
        // timer.
        val label = when {
            voiceProcessing -> "语音识别中…"
            recording -> "正在录音，松开发送，上移取消 ${recordingSeconds}s"
            else -> "按住说"
        }
        Icon(
            imageVector = if (recording) Icons.Filled.GraphicEq else Icons.Filled.Mic,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(7.dp))
        Text(
            label,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

@Composable
private fun PressToTalkDotButton(
    recording: Boolean,
    recordingSeconds: Int,
    processing: Boolean,
    enabled: Boolean,
    onStart: () -> Unit,
    onFinish: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Pressing starts recording; releasing finishes it, a cancelled gesture discards it.
    val gesture = Modifier.pointerInput(enabled) {
        // When disabled, the block returns without installing a gesture. The key `enabled`
        // restarts it when that value flips.
        if (!enabled) return@pointerInput
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false)
            onStart()
            // waitForUpOrCancellation returns null when the press is consumed or the pointer
            // leaves the bounds, which leads to onCancel. A release inside the bounds returns the
            // change and leads to onFinish.
            val up = waitForUpOrCancellation()
            if (up != null) {
                onFinish()
            } else {
                onCancel()
            }
        }
    }
    // Turns red-tinted with a red border and a red dot while recording, and stays white with a
    // muted dot otherwise.
    Box(
        modifier = modifier
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (recording) Color(0xFFFFE3DE) else Color.White)
            .border(1.dp, if (recording) Color(0xFFE36B5D) else ChatLine, RoundedCornerShape(6.dp))
            .then(gesture)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (recording) Color(0xFFD95345) else ChatMuted),
            )
            Text(
                text = when {
                    processing -> "正在识别语音并组织回复…"
                    recording -> "松开发送 · ${recordingSeconds} 秒"
                    else -> "按住 说话"
                },
                color = if (recording) Color(0xFF9D382E) else ChatInk,
                fontWeight = if (recording) FontWeight.Medium else FontWeight.Normal,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Compact layout puts the four tiles in two rows; otherwise they share a single row above the navigation bar.
@Composable
private fun ChatActionPanel(
    compact: Boolean,
    onVoiceCall: () -> Unit,
    onVideoCall: () -> Unit,
    onOpenProfile: () -> Unit,
    onArchive: () -> Unit
) {
    // In compact mode each row holds two tiles weighted to half the width. That layout has no
    // navigation bar padding, while the single-row layout adds it.
    if (compact) {
        Column(
            modifier = Modifier.fillMaxWidth().background(ChatActionBackground)
                .padding(horizontal = 6.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                ChatActionTile(Icons.Default.Call, "语音通话", onVoiceCall, modifier = Modifier.weight(1f))
                ChatActionTile(Icons.Default.Videocam, "视频通话", onVideoCall, modifier = Modifier.weight(1f))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                ChatActionTile(Icons.Default.Person, "人物档案", onOpenProfile, modifier = Modifier.weight(1f))
                ChatActionTile(Icons.AutoMirrored.Filled.MenuBook, "记忆档案", onArchive, modifier = Modifier.weight(1f))
            }
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth().background(ChatActionBackground).navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            ChatActionTile(Icons.Default.Call, "语音通话", onVoiceCall)
            ChatActionTile(Icons.Default.Videocam, "视频通话", onVideoCall)
            ChatActionTile(Icons.Default.Person, "人物档案", onOpenProfile)
            ChatActionTile(Icons.AutoMirrored.Filled.MenuBook, "记忆档案", onArchive)
        }
    }
}

@Composable
private fun ChatActionTile(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.width(70.dp),
) {
    // The default modifier fixes a 70 dp width. A caller's modifier replaces it, so the weighted
    // compact tiles have no fixed width.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 3.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(50.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White)
                .border(0.5.dp, ChatLine, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description, and the label below it gives the tile its text.
            Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = Color(0xFF555555))
        }
        Text(
            text = label,
            color = ChatMuted,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
