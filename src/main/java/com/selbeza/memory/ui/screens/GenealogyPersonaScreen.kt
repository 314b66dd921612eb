/*
 * Builds the memorial-file screen for one genealogy member. It loads the member's persona from the
 * server and lets the user edit its description fields and upload voice, video and portrait
 * material, with further pages for distillation and the digital human. All screen state lives in
 * MutableState holders created in GenealogyPersonaScreen and handed to the helpers below. Those
 * helpers read the form fields and write the server's answer back through applyPersona. The
 * uploads and saves a user starts go through runAction, whose shared busy flag allows one at a
 * time and whose message reports the outcome. Actions that need a persona first call
 * ensurePersona, which creates one on the server when the member has none.
 */
package com.selbeza.memory.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.MemorialCapabilities
import com.selbeza.memory.domain.PersonaDetail
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.components.LightPrimaryButton
import com.selbeza.memory.ui.components.LightScreenHeader
import com.selbeza.memory.ui.components.LightStatusPill
import com.selbeza.memory.ui.components.LightTextField
import com.selbeza.memory.ui.media.VoiceSampleRecorder
import com.selbeza.memory.ui.theme.paper
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperLine
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceCoral
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** (key, label) of the persona screen's pages; the route's default section is "basic". */
internal val PersonaSections = listOf(
    "basic" to "基本资料",
    "memorial" to "缅怀资料",
    "distill" to "人格蒸馏",
    "digital" to "数字人",
)

/** The server-side memorial file (persona) of one genealogy member. */
@Composable
fun GenealogyPersonaScreen(
    api: GenealogyApiClient,
    session: GenealogySession,
    member: GenealogyMemberRecord,
    genealogyName: String,
    canEdit: Boolean,
    initialSection: String,
    onPersonaChanged: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These holders are keyed on member.id, so opening another member resets the persona, the
    // loading flag, the message and every form field. busy, the recording flags and
    // pendingVideoUri are not keyed and carry over.
    val persona = remember(member.id) { mutableStateOf<PersonaDetail?>(null) }
    val loading = remember(member.id) { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val message = remember(member.id) { mutableStateOf("") }
    // Keyed on initialSection, so a new initial section from the route replaces the tab the user
    // picked, while a new member alone does not.
    val section = remember(initialSection) { mutableStateOf(initialSection) }
    val personaName = remember(member.id) { mutableStateOf("") }
    val relationshipLabel = remember(member.id) { mutableStateOf("") }
    val personality = remember(member.id) { mutableStateOf("") }
    val speechStyle = remember(member.id) { mutableStateOf("") }
    val lifeSummary = remember(member.id) { mutableStateOf("") }
    val transcript = remember(member.id) { mutableStateOf("") }
    val notes = remember(member.id) { mutableStateOf("") }
    val digitalPrompt = remember(member.id) { mutableStateOf("") }
    // Keyed on the genealogy rather than the member, so switching members within one genealogy
    // keeps the capabilities already loaded.
    val capabilities = remember(member.genealogyId) { mutableStateOf<MemorialCapabilities?>(null) }
    val portraitPreview = remember(member.id) { mutableStateOf<ImageBitmap?>(null) }
    // A new recorder is made only when the context changes, and the DisposableEffect below cancels
    // the old one when that happens.
    val recorder = remember(context) { VoiceSampleRecorder(context) }
    val isRecording = remember { mutableStateOf(false) }
    val recordingSeconds = remember { mutableIntStateOf(0) }
    val pendingRecordingStart = remember { mutableStateOf(false) }
    val pendingVideoUri = remember { mutableStateOf<Uri?>(null) }

    // Uploads a picked or recorded file of the given kind; the same call serves both pickers and the camera.
    val saveMaterial: (String, Uri) -> Unit = { kind, uri ->
        runAction(scope, busy, message, if (kind == "voice") "原声素材已保存" else "视频素材已保存") {
            // Picked audio, picked video and camera video all arrive here. A kind of "voice" gets
            // the voice success text, and any other kind gets the video text.
            savePersonaMaterial(
                api, session, member, onPersonaChanged, persona, loading, message, personaName, relationshipLabel,
                personality, speechStyle, lifeSummary, transcript, notes, context, kind, uri,
            )
        }
    }
    // A null uri means the picker was closed without a choice, so nothing runs and busy is not
    // touched. The other pickers follow the same rule.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) runAction(scope, busy, message, "人物照片已保存") {
            updatePersonaPhoto(
                api, session, member, onPersonaChanged, persona, loading, message, personaName, relationshipLabel,
                personality, speechStyle, lifeSummary, transcript, notes, context, uri, portraitPreview,
            )
            // Runs only if updatePersonaPhoto returned without throwing. On a failure, runAction
            // skips this line and shows the error instead.
            onPersonaChanged()
        }
    }
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) saveMaterial("voice", uri)
    }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) saveMaterial("video", uri)
    }
    val videoCamera = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { saved ->
        val uri = pendingVideoUri.value
        // Cleared before the check, so a cancelled or failed capture leaves no stale uri behind
        // for the next capture.
        pendingVideoUri.value = null
        if (saved && uri != null) saveMaterial("video", uri)
    }
    // A press that had to ask for the microphone first resumes here once the user allows it.
    val recordPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            message.value = "没有麦克风权限，无法直接录制"
        } else if (pendingRecordingStart.value) {
            beginPersonaRecording(recorder, isRecording, recordingSeconds, message)
        }
        // Reset on every answer, so the flag never outlives the permission request that set it.
        pendingRecordingStart.value = false
    }

    LaunchedEffect(member.id) {
        // Called without create, so a member with no persona leaves persona null. A read failure
        // goes into message instead of escaping the effect.
        loadPersona(
            loading, api, session, member, message, persona, personaName, relationshipLabel, personality,
            speechStyle, lifeSummary, transcript, notes,
        )
        // Runs after the persona load. Any failure leaves capabilities null instead of ending the
        // effect with an error.
        capabilities.value = runCatching { api.getMemorialCapabilities(session, member.genealogyId) }.getOrNull()
    }
    LaunchedEffect(isRecording.value) {
        // Ticks once a second while recording. The flag is checked again after each delay, so a
        // stop during the wait adds no extra second. Each change of isRecording restarts this
        // effect, and beginPersonaRecording sets the count to zero before the flag turns true.
        while (isRecording.value) {
            delay(1_000)
            if (isRecording.value) recordingSeconds.intValue += 1
        }
    }
    // Leaving the screen discards an unfinished recording.
    DisposableEffect(recorder) { onDispose { recorder.cancel() } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(paper)
            .statusBarsPadding(),
    ) {
        LightScreenHeader("人物档案", onBack)
        // weight(1f) gives the list all the height left under the header.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { with(GenealogyPersonaHeaderItem(member, genealogyName, persona)) { Content() } }
            if (message.value.isNotBlank()) {
                // Shown above the page content on every tab while the message is non-blank.
                // runAction clears it when an action starts.
                item { PersonaTextItem(message.value).invoke(this) }
            }
            // Read once per build, so every check and page below sees the same persona.
            val current = persona.value
            if (current == null) {
                // Creating the persona loads too; the create button then stays in place.
                if (loading.value && !busy.value) {
                    item { StatusTextItem("正在读取缅怀资料…").run { invoke() } }
                } else {
                    // Reached when loading has finished with no persona, or while busy, which is
                    // when a create is running.
                    item { GenealogyPersonaNoticeItem(member, canEdit) }
                    if (canEdit) {
                        item {
                            PersonaActionItem(
                                scope, persona, loading, api, session, member, personaName, relationshipLabel,
                                personality, speechStyle, lifeSummary, transcript, notes, onPersonaChanged, busy, message,
                            ).invoke(this)
                        }
                    }
                }
                // With no persona, no tabs or pages are added. Everything after this point relies
                // on current being non-null.
                return@LazyColumn
            }
            item { PersonaSectionTabsItem(section) }
            // Only "memorial", "distill" and "digital" have their own pages. "basic" and any
            // unknown key fall through to the description form in else.
            when (section.value) {
                "memorial" -> {
                    item { PersonaPortraitItem(canEdit, photoPicker, persona, busy, portraitPreview) }
                    item {
                        GenealogyPersonaAudioItem(
                            canEdit, audioPicker, recorder, scope, persona, loading, api, session, member,
                            personaName, relationshipLabel, personality, speechStyle, lifeSummary, transcript, notes,
                            onPersonaChanged, context, recordPermission, busy, isRecording, recordingSeconds, message,
                            pendingRecordingStart,
                        )(this)
                    }
                    item { TranscriptFieldItem(transcript) }
                    item {
                        // Disabled while a recording runs as well as while busy, so no clone
                        // request starts in the middle of a recording.
                        LightOutlinedButton(
                            text = if (current.hasVoice) "重新克隆声音" else "克隆先人声音",
                            onClick = {
                                runAction(scope, busy, message, "声音克隆已完成") {
                                    // The action object is built and invoked at once inside
                                    // runAction, so anything it throws becomes the shown message.
                                    GenealogyPersonaVoiceCloneAction(
                                        api, session, member, onPersonaChanged, persona, loading, message, personaName,
                                        relationshipLabel, personality, speechStyle, lifeSummary, transcript, notes,
                                    )()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            icon = Icons.Default.RecordVoiceOver,
                            enabled = canEdit && !busy.value && !isRecording.value,
                        )
                    }
                    item {
                        GenealogyPersonaVideoItem(canEdit, videoPicker, context, videoCamera, persona, busy, pendingVideoUri)(this)
                    }
                }
                "distill" -> {
                    item {
                        LightTextField(
                            "蒸馏素材",
                            notes.value,
                            { notes.value = it },
                            "补充生平故事、常说的话、待人处事的习惯",
                            singleLine = false,
                            minLines = 4,
                        )
                    }
                    item {
                        GenealogyPersonaDistillItem(
                            canEdit, scope, persona, loading, api, session, member, personaName, relationshipLabel,
                            personality, speechStyle, lifeSummary, transcript, notes, onPersonaChanged, busy, message,
                        )(this)
                    }
                    // The distilled summary needs hasDistillation. The five-layer view also needs
                    // non-blank distillationJson, so a distillation without JSON shows only the
                    // summary.
                    if (current.hasDistillation) {
                        item { GenealogyPersonaDistilledSection(persona) }
                        if (current.distillationJson.isNotBlank()) item { GenealogyPersonaFiveLayers(persona) }
                    }
                }
                "digital" -> {
                    item { GenealogyPersonaPortraitItem(persona)(this) }
                    item { PersonaStatusItem(persona) }
                    item { DigitalPromptField(digitalPrompt) }
                    item {
                        GenerateDigitalHumanButton(
                            canEdit, scope, persona, loading, api, session, member, personaName, relationshipLabel,
                            personality, speechStyle, lifeSummary, transcript, notes, onPersonaChanged, digitalPrompt,
                            busy, capabilities, message,
                        )
                    }
                    item {
                        RefreshStatusItem(
                            scope, loading, api, session, member, persona, personaName, relationshipLabel, personality,
                            speechStyle, lifeSummary, transcript, notes, busy, message,
                        )
                    }
                }
                else -> {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // The member's name is the placeholder, which matches the fallback
                            // applyPersona uses for a blank persona name.
                            LightTextField("人物称呼", personaName.value, { personaName.value = it }, member.name)
                            LightTextField("与家人的关系", relationshipLabel.value, { relationshipLabel.value = it }, "例如：祖父")
                            LightTextField("性格特点", personality.value, { personality.value = it }, "例如：沉稳、节俭、爱讲道理", singleLine = false, minLines = 2)
                            LightTextField("说话方式", speechStyle.value, { speechStyle.value = it }, "例如：慢条斯理，常说“做人要踏实”", singleLine = false, minLines = 2)
                            LightTextField("生平概要", lifeSummary.value, { lifeSummary.value = it }, "主要经历、工作与家庭", singleLine = false, minLines = 4)
                        }
                    }
                    // Without canEdit the fields still accept typing, but this page offers no way
                    // to save it.
                    if (canEdit) {
                        item {
                            LightPrimaryButton(
                                text = "保存人物描述",
                                onClick = {
                                    runAction(scope, busy, message, "人物描述已保存") {
                                        savePersonaDetails(
                                            api, session, member, onPersonaChanged, persona, loading, message, personaName,
                                            relationshipLabel, personality, speechStyle, lifeSummary, transcript, notes,
                                        )
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                leadingIcon = Icons.Default.Save,
                                enabled = !busy.value,
                            )
                        }
                    }
                    // Shown only to editors, and only while the persona is not yet enabled.
                    if (canEdit && !current.enabled) {
                        item {
                            LightOutlinedButton(
                                text = "启用缅怀资料",
                                onClick = {
                                    runAction(scope, busy, message, "缅怀资料已启用，可以进入交流") {
                                        markPersonaReady(
                                            api, session, member, onPersonaChanged, persona, loading, message, personaName,
                                            relationshipLabel, personality, speechStyle, lifeSummary, transcript, notes,
                                        )
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                icon = Icons.Default.CheckCircle,
                                enabled = !busy.value,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A bordered card: a title row with a readiness pill, then [content]. */
@Composable
private fun PersonaCard(title: String, done: Boolean?, icon: ImageVector?, content: @Composable () -> Unit) {
    // A null done hides the readiness pill, while true and false pick one of its two labels. A
    // null icon drops both the icon and the spacer after it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(paperSurface)
            .border(1.dp, paperLine, RoundedCornerShape(10.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                Icon(icon, null, Modifier.size(20.dp), tint = referenceBlue)
                Spacer(Modifier.width(8.dp))
            }
            // weight(1f) lets the title take the free width, which pushes the pill to the end of
            // the row.
            Text(title, color = paperInk, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            if (done != null) LightStatusPill(if (done) "已就绪" else "待补充")
        }
        content()
    }
}

/** Asset card with an upload and a capture action (voice, video). */
@Composable
internal fun PersonaAssetCard(
    title: String,
    summary: String,
    ready: Boolean,
    primaryActionLabel: String,
    onUpload: () -> Unit,
    secondaryActionLabel: String,
    onCapture: () -> Unit,
    uploadEnabled: Boolean,
    icon: ImageVector,
    captureIcon: ImageVector,
    secondaryEnabled: Boolean = uploadEnabled,
) {
    // This overload and the next share a name and differ only by their parameters. Here ready goes
    // straight to the card's pill. secondaryEnabled defaults to uploadEnabled, so callers pass it
    // only when capture must stay usable while upload is off.
    PersonaCard(title, ready, icon) {
        Text(summary, color = paperMuted, style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LightOutlinedButton(primaryActionLabel, onUpload, Modifier.weight(1f), icon, uploadEnabled)
            // A capture in progress stays stoppable, so the secondary action has its own switch.
            LightOutlinedButton(secondaryActionLabel, onCapture, Modifier.weight(1f), captureIcon, secondaryEnabled)
        }
    }
}

/** Asset card with one action and an optional preview of what was just picked (the portrait). */
@Composable
internal fun PersonaAssetCard(
    title: String,
    body: String,
    isDone: Boolean,
    actionLabel: String,
    previewBitmap: ImageBitmap?,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    PersonaCard(title, isDone, null) {
        // The preview appears above the body text only when a bitmap is given. Crop fills the
        // 220dp height without stretching the image.
        if (previewBitmap != null) {
            Image(
                previewBitmap,
                contentDescription = title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(8.dp)),
            )
        }
        Text(body, color = paperMuted, style = MaterialTheme.typography.bodyMedium)
        LightPrimaryButton(actionLabel, onClick, Modifier.fillMaxWidth(), null, enabled)
    }
}

@Composable
internal fun PersonaStatusCard(title: String, status: String, done: Boolean) {
    // Passes an empty error, so this form never shows the coral line.
    PersonaStatusCard(label = title, status = status, success = done, error = "")
}

/** One status line; a non-blank [error] is shown under it in coral. */
@Composable
internal fun PersonaStatusCard(label: String, status: String, success: Boolean, error: String) {
    // done is null here, so status cards never show the readiness pill. success only changes the
    // colour of the status text.
    PersonaCard(label, null, null) {
        Text(status, color = if (success) referenceBlue else paperMuted, style = MaterialTheme.typography.bodyLarge)
        if (error.isNotBlank()) Text(error, color = referenceCoral, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun PersonaNotice(title: String, message: String) {
    // The notice has no pill and no icon, only the muted message under its title.
    PersonaCard(title, null, null) {
        Text(message, color = paperMuted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Writes [profile] into the screen: the persona and every form field. The name falls back to the
 * member's name. With [keepNotes] the distillation notes keep what was typed, since the server's
 * distillation source may hold more than the notes sent.
 */
internal fun applyPersona(
    persona: MutableState<PersonaDetail?>,
    personaName: MutableState<String>,
    member: GenealogyMemberRecord,
    relationshipLabel: MutableState<String>,
    personality: MutableState<String>,
    speechStyle: MutableState<String>,
    lifeSummary: MutableState<String>,
    transcript: MutableState<String>,
    notes: MutableState<String>,
    profile: PersonaDetail,
    keepNotes: Boolean = false,
) {
    // persona is set first, then the fields. Every field except the name copies the server value
    // as it is, even when that value is blank.
    persona.value = profile
    // For example, a blank personaName on a member named "王" puts "王" in the field.
    personaName.value = profile.personaName.ifBlank { member.name }
    relationshipLabel.value = profile.relationshipLabel
    personality.value = profile.personality
    speechStyle.value = profile.speechStyle
    lifeSummary.value = profile.lifeSummary
    transcript.value = profile.sourceAudioText
    // notes is the only field that can be kept; every other field is always overwritten.
    if (!keepNotes) notes.value = profile.distillationSourceText
}

/**
 * Reads the member's persona into the screen; none yet leaves [persona] null. With [create] a
 * missing persona is created and failures are thrown, otherwise they are shown in [message].
 */
internal suspend fun loadPersona(
    loading: MutableState<Boolean>,
    api: GenealogyApiClient,
    session: GenealogySession,
    member: GenealogyMemberRecord,
    message: MutableState<in String>,
    persona: MutableState<PersonaDetail?>,
    personaName: MutableState<String>,
    relationshipLabel: MutableState<String>,
    personality: MutableState<String>,
    speechStyle: MutableState<String>,
    lifeSummary: MutableState<String>,
    transcript: MutableState<String>,
    notes: MutableState<String>,
    create: Boolean = false,
) {
    // Set before the request so the screen shows the loading text. The finally block clears it
    // after success, after a caught failure and after a rethrow alike.
    loading.value = true
    try {
        // A persona found on the server is used as it is. Only when none exists and create is set
        // is a new one created; otherwise found stays null and the screen keeps persona null.
        val found = api.findMemberPersona(session, member.genealogyId, member.id)
            ?: if (create) {
                // The new persona is built from the form: an empty id, the member's two ids, and
                // the trimmed name and relationship, with a blank name replaced by the member's
                // name. No other typed field is sent here.
                api.createPersona(
                    session,
                    member.genealogyId,
                    PersonaDetail(
                        id = "",
                        genealogyId = member.genealogyId,
                        memberId = member.id,
                        personaName = personaName.value.trim().ifBlank { member.name },
                        relationshipLabel = relationshipLabel.value.trim(),
                    ),
                )
            } else {
                null
            }
        if (found != null) {
            // The server's persona, whether found or created, replaces every form field, including
            // notes.
            applyPersona(persona, personaName, member, relationshipLabel, personality, speechStyle, lifeSummary, transcript, notes, found)
        }
    } catch (error: Exception) {
        // With create, the caller is ensurePersona, which runs under runAction, so the error is
        // rethrown for runAction to show instead of being written here.
        if (create) throw error
        // orEmpty turns a null exception message into an empty suffix rather than the text "null".
        message.value = "读取缅怀资料失败：${error.message.orEmpty()}"
    } finally {
        loading.value = false
    }
}

/** The member's persona, created on the server first when it has none. */
internal suspend fun ensurePersona(
    api: GenealogyApiClient,
    session: GenealogySession,
    member: GenealogyMemberRecord,
    onPersonaChanged: () -> Unit,
    persona: MutableState<PersonaDetail?>,
    loading: MutableState<Boolean>,
    message: MutableState<in String>,
    personaName: MutableState<String>,
    relationshipLabel: MutableState<String>,
    personality: MutableState<String>,
    speechStyle: MutableState<String>,
    lifeSummary: MutableState<String>,
    transcript: MutableState<String>,
    notes: MutableState<String>,
): PersonaDetail {
    // An existing persona is returned at once, with no network call and no onPersonaChanged.
    persona.value?.let { return it }
    loadPersona(
        loading, api, session, member, message, persona, personaName, relationshipLabel, personality,
        speechStyle, lifeSummary, transcript, notes, create = true,
    )
    // Reached only after the load-or-create finished without throwing.
    onPersonaChanged()
    // Throws IllegalStateException if the load still left persona null. Under runAction that
    // failure becomes the shown message.
    return checkNotNull(persona.value)
}

/**
 * Runs [block] in [scope] unless an action is already running. [message] is cleared first, then
 * gets [successText] or the failure's text.
 */
internal fun runAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<in String>,
    successText: String? = null,
    block: suspend () -> Unit,
) {
    // A tap that arrives while busy is dropped without any message. busy is shared by every action
    // that calls this, so one running action blocks all the others until it ends.
    if (busy.value) return
    // Set before launch, so the guard also holds for taps that arrive before the coroutine starts.
    busy.value = true
    message.value = ""
    scope.launch {
        try {
            block()
            // The success text appears only after block finishes without throwing. A null
            // successText leaves the message empty.
            if (successText != null) message.value = successText
        } catch (error: Exception) {
            // For example, an exception whose message is null or blank shows the fixed fallback
            // label instead.
            message.value = error.message?.takeIf { it.isNotBlank() } ?: "操作失败"
        } finally {
            // Reset in finally, so a failed action does not leave the buttons disabled.
            busy.value = false
        }
    }
}

/** Uploads a voice sample (with the transcript) or a video of the persona from [uri]. */
internal suspend fun savePersonaMaterial(
    api: GenealogyApiClient,
    session: GenealogySession,
    member: GenealogyMemberRecord,
    onPersonaChanged: () -> Unit,
    persona: MutableState<PersonaDetail?>,
    loading: MutableState<Boolean>,
    message: MutableState<in String>,
    personaName: MutableState<String>,
    relationshipLabel: MutableState<String>,
    personality: MutableState<String>,
    speechStyle: MutableState<String>,
    lifeSummary: MutableState<String>,
    transcript: MutableState<String>,
    notes: MutableState<String>,
    context: Context,
    kind: String,
    uri: Uri,
) {
    // The persona is ensured first because both uploads need its server id.
    val current = ensurePersona(
        api, session, member, onPersonaChanged, persona, loading, message, personaName, relationshipLabel,
        personality, speechStyle, lifeSummary, transcript, notes,
    )
    val voice = kind == "voice"
    // The uri's bytes are read on the IO dispatcher, off the calling thread.
    val bytes = withContext(Dispatchers.IO) {
        if (voice) readVoiceMaterialBytes(context, uri) else readVideoMaterialBytes(context, uri)
    }
    // The uri's display name is used when there is one; otherwise a default name with the kind's
    // extension. The MIME type below falls back the same way.
    val fileName = queryName(context, uri) ?: if (voice) "voice-sample.m4a" else "persona-video.mp4"
    val mimeType = context.contentResolver.getType(uri) ?: if (voice) "audio/mp4" else "video/mp4"
    val saved = if (voice) {
        // Voice uploads also send the trimmed transcript from the form. Video uploads pass kind
        // itself as the asset type.
        api.uploadVoiceSample(session, member.genealogyId, current.id, bytes, fileName, mimeType, transcript.value.trim())
    } else {
        api.uploadDigitalAsset(session, member.genealogyId, current.id, kind, bytes, fileName, mimeType)
    }
    // The persona the server returns replaces the form, so unsaved edits to the other fields and
    // to the notes are overwritten.
    applyPersona(persona, personaName, member, relationshipLabel, personality, speechStyle, lifeSummary, transcript, notes, saved)
    onPersonaChanged()
}

/** Stops the recording in progress and uploads it as the persona's voice sample. */
internal fun stopRecordingAndSave(
    recorder: VoiceSampleRecorder,
    isRecording: MutableState<Boolean>,
    api: GenealogyApiClient,
    session: GenealogySession,
    member: GenealogyMemberRecord,
    context: Context,
    onPersonaChanged: () -> Unit,
    persona: MutableState<PersonaDetail?>,
    loading: MutableState<Boolean>,
    message: MutableState<in String>,
    personaName: MutableState<String>,
    relationshipLabel: MutableState<String>,
    personality: MutableState<String>,
    speechStyle: MutableState<String>,
    lifeSummary: MutableState<String>,
    transcript: MutableState<String>,
    notes: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    // Cleared before stopping, so the timer effect ends even when stop fails.
    isRecording.value = false
    // On failure the error is shown and nothing is uploaded.
    val uri = recorder.stop().getOrElse {
        message.value = "录音保存失败：${it.message.orEmpty()}"
        return
    }
    // The recorded file is uploaded through runAction like a picked file, with its own success
    // text.
    runAction(scope, busy, message, "原声录音已保存") {
        savePersonaMaterial(
            api, session, member, onPersonaChanged, persona, loading, message, personaName, relationshipLabel,
            personality, speechStyle, lifeSummary, transcript, notes, context, "voice", uri,
        )
    }
}

/**
 * Starts recording a voice sample, or first asks for the microphone; [pendingRecordingStart] lets
 * the permission answer start it.
 */
internal fun startPersonaVoiceRecording(
    context: Context,
    recorder: VoiceSampleRecorder,
    recordPermission: ManagedActivityResultLauncher<String, Boolean>,
    isRecording: MutableState<Boolean>,
    recordingSeconds: MutableIntState,
    message: MutableState<in String>,
    pendingRecordingStart: MutableState<Boolean>,
) {
    // Without the permission, the flag is set before the request so that the screen's permission
    // callback starts recording on a grant.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        pendingRecordingStart.value = true
        recordPermission.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    beginPersonaRecording(recorder, isRecording, recordingSeconds, message)
}

private fun beginPersonaRecording(
    recorder: VoiceSampleRecorder,
    isRecording: MutableState<Boolean>,
    recordingSeconds: MutableIntState,
    message: MutableState<in String>,
) {
    // On success the message is cleared and the counter set to zero before isRecording turns true,
    // so the timer starts from zero. On failure neither flag changes and the error goes to
    // message.
    recorder.start()
        .onSuccess {
            message.value = ""
            recordingSeconds.intValue = 0
            isRecording.value = true
        }
        .onFailure { message.value = "无法开始录音：${it.message.orEmpty()}" }
}

/** Opens the camera app to shoot a video into a new capture file, remembered in [pendingVideoUri]. */
internal fun startVideoCapture(
    context: Context,
    videoCamera: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingVideoUri: MutableState<Uri?>,
) {
    // The uri is stored before launch because the camera result only says whether the video was
    // saved. The screen's callback reads the uri back from pendingVideoUri.
    val uri = createCaptureVideoUri(context)
    pendingVideoUri.value = uri
    videoCamera.launch(uri)
}
