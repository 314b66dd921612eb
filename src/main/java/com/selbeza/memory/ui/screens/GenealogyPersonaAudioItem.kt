/*
 * Renders the voice-sample card for one genealogy persona inside a lazy list, wiring one button to
 * an audio file picker and the other to an in-app recorder. All screen state arrives as
 * MutableState holders owned by the caller, so values read during composition trigger
 * recomposition, and the recording helpers receive those same holders. The capture button toggles
 * on isRecording: when false it calls startPersonaVoiceRecording, and when true it calls
 * stopRecordingAndSave, which also receives the persona text fields, session, member and scope.
 */
package com.selbeza.memory.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.PersonaDetail
import com.selbeza.memory.ui.media.VoiceSampleRecorder
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the caller's launchers, recorder, API client and state holders so that invoking the item
 * needs only the LazyItemScope.
 */
internal class GenealogyPersonaAudioItem(
    private val canEdit: Boolean,
    private val audioPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val recorder: VoiceSampleRecorder,
    private val scope: CoroutineScope,
    private val persona: MutableState<PersonaDetail?>,
    private val loading: MutableState<Boolean>,
    private val api: GenealogyApiClient,
    private val session: GenealogySession,
    private val member: GenealogyMemberRecord,
    private val personaName: MutableState<String>,
    private val relationshipLabel: MutableState<String>,
    private val personality: MutableState<String>,
    private val speechStyle: MutableState<String>,
    private val lifeSummary: MutableState<String>,
    private val transcript: MutableState<String>,
    private val notes: MutableState<String>,
    private val onPersonaChanged: () -> Unit,
    private val context: Context,
    private val recordPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val busy: MutableState<Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val recordingSeconds: MutableIntState,
    private val message: MutableState<String>,
    private val pendingRecordingStart: MutableState<Boolean>,
) {
    /**
     * Recomposes when persona, busy, isRecording or recordingSeconds change, because each of their
     * values is read here.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // persona must already hold a PersonaDetail when this item is composed, because the !!
        // throws if it is null. hasVoice selects the summary text and the ready flag.
        val hasVoice = persona.value!!.hasVoiceSample
        // Uploading is blocked while recording; the record button stays enabled so it can stop the recording.
        val canUpload = canEdit && !busy.value && !isRecording.value
        // Example: while recording with busy false and 12 elapsed seconds, upload is disabled, and
        // the capture button shows the Stop icon with a label ending in "12s". When busy is true,
        // both buttons are disabled.
        PersonaAssetCard(
            title = "声音素材",
            summary = if (hasVoice) "已保存原声音频，可以开始克隆声音。" else "上传 10 秒以上、背景安静的原声录音。",
            ready = hasVoice,
            primaryActionLabel = if (persona.value!!.hasVoiceSample) "重新上传原声" else "上传声音素材",
            onUpload = { audioPicker.launch("audio/*") },
            secondaryActionLabel = if (isRecording.value) {
                "停止录音 ${recordingSeconds.intValue}s"
            } else {
                "直接录制"
            },
            onCapture = {
                if (isRecording.value) {
                    // Stopping passes the recorder, the API client, session and member, every
                    // persona text field, and the loading, message and busy holders.
                    stopRecordingAndSave(
                        recorder,
                        isRecording,
                        api,
                        session,
                        member,
                        context,
                        onPersonaChanged,
                        persona,
                        loading,
                        message,
                        personaName,
                        relationshipLabel,
                        personality,
                        speechStyle,
                        lifeSummary,
                        transcript,
                        notes,
                        scope,
                        busy,
                    )
                } else {
                    // Starting passes the permission launcher and the pendingRecordingStart flag
                    // along with the recording holders. It does not receive busy, the API client
                    // or the persona fields.
                    startPersonaVoiceRecording(
                        context = context,
                        recorder = recorder,
                        recordPermission = recordPermission,
                        isRecording = isRecording,
                        recordingSeconds = recordingSeconds,
                        message = message,
                        pendingRecordingStart = pendingRecordingStart,
                    )
                }
            },
            uploadEnabled = canUpload,
            icon = Icons.Default.AudioFile,
            captureIcon = if (isRecording.value) Icons.Default.Stop else Icons.Default.Mic,
            secondaryEnabled = canEdit && !busy.value,
        )
    }
}
