package com.selbeza.memory.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.core.content.ContextCompat
import com.selbeza.memory.data.ChatMessage
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.ui.media.VoiceSampleRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    chatId: MutableState<String?>,
) {
    // Only one of recording, voice processing or sending runs at a time; a second tap while busy
    // does nothing.
    if (recording.value || voiceProcessing.value || sending.value) return
    if (!voiceServiceAvailable) {
        voiceError.value = "这个人物还没有启用家谱语音服务。"
        return
    }
    val permissionGranted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
    if (!permissionGranted) {
        // This call only asks for the microphone permission and never starts recording, so the
        // user has to start again.
        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    voiceError.value = null
    recorder.start()
        .onSuccess {
            recording.value = true
            recordingSeconds.intValue = 0
            showActions.value = false
            // Cancels any earlier timer so two loops never count the same recording.
            timerJob.value?.cancel()
            // Counts the recording time each second and stops on its own at 60 seconds.
            timerJob.value = scope.launch {
                while (recording.value) {
                    delay(1_000)
                    // Recording can stop during the one-second wait, so this check keeps a stopped
                    // recording from gaining an extra second.
                    if (!recording.value) break
                    recordingSeconds.intValue += 1
                    if (recordingSeconds.intValue >= 60) {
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
                        // Ends the timer loop once the recording has been handed off, so it is
                        // finished only once.
                        return@launch
                    }
                }
            }
        }
        .onFailure {
            recording.value = false
            // Falls back to a fixed message when the failure has no message or only a blank one.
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
    // The mode cannot switch while a voice sample is processing or a message is sending.
    if (voiceProcessing.value || sending.value) return
    if (voiceMode.value) {
        // Leaving voice mode discards any recording in progress instead of sending it.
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
    if (!permissionGranted) {
        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    voiceMode.value = true
    voiceError.value = null
    // Drops focus from the text field when switching to voice input.
    focusManager.clearFocus()
    showActions.value = false
}
