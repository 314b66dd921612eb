package com.selbeza.memory.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.selbeza.memory.domain.GenealogyApiException
import com.selbeza.memory.ui.media.VoiceSampleRecorder
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException

// Top-level helpers of the chat screen: the state getters and setters for the
// chat input, sending, action, voice, playback and chat id fields, the voice
// permission callback, the voice recording cancel step, and the mapping from a
// voice failure to a message for the user.

private fun getInput(input: MutableState<String>): String {
    return input.value
}

private fun setInput(input: MutableState<String>, s: String) {
    input.value = s
}

private fun getSending(sending: MutableState<Boolean>): Boolean {
    return sending.value
}

private fun setSending(sending: MutableState<Boolean>, z: Boolean) {
    sending.value = z
}

private fun setShowActions(showActions: MutableState<Boolean>, z: Boolean) {
    showActions.value = z
}

private fun getShowActions(showActions: MutableState<Boolean>): Boolean {
    return showActions.value
}

private fun getVoiceMode(voiceMode: MutableState<Boolean>): Boolean {
    return voiceMode.value
}

private fun setVoiceMode(voiceMode: MutableState<Boolean>, z: Boolean) {
    voiceMode.value = z
}

private fun getRecording(recording: MutableState<Boolean>): Boolean {
    return recording.value
}

private fun setRecording(recording: MutableState<Boolean>, z: Boolean) {
    recording.value = z
}

private fun getRecordingSeconds(recordingSeconds: MutableIntState): Int {
    return recordingSeconds.intValue
}

private fun setRecordingSeconds(recordingSeconds: MutableIntState, i: Int) {
    recordingSeconds.intValue = i
}

fun getVoiceProcessing(voiceProcessing: MutableState<Boolean>): Boolean {
    return voiceProcessing.value
}

private fun setVoiceProcessing(voiceProcessing: MutableState<Boolean>, z: Boolean) {
    voiceProcessing.value = z
}

fun getVoiceProcessingSeconds(voiceProcessingSeconds: MutableIntState): Int {
    return voiceProcessingSeconds.intValue
}

private fun setVoiceProcessingSeconds(voiceProcessingSeconds: MutableIntState, i: Int) {
    voiceProcessingSeconds.intValue = i
}

private fun getVoiceError(voiceError: MutableState<String?>): String? {
    return voiceError.value
}

private fun setVoiceError(voiceError: MutableState<String?>, s: String?) {
    voiceError.value = s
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

private fun setPlayingMessageId(playingMessageId: MutableState<String?>, s: String?) {
    playingMessageId.value = s
}

fun getLoadingAudioId(loadingAudioId: MutableState<String?>): String? {
    return loadingAudioId.value
}

private fun setLoadingAudioId(loadingAudioId: MutableState<String?>, s: String?) {
    loadingAudioId.value = s
}

fun getChatId(chatId: MutableState<String?>): String? {
    return chatId.value
}

private fun setChatId(chatId: MutableState<String?>, s: String?) {
    chatId.value = s
}

private fun voicepermissionResult(
    focusManager: FocusManager,
    voiceMode: MutableState<Boolean>,
    voiceError: MutableState<String?>,
    showActions: MutableState<Boolean>,
    granted: Boolean
) {
    // On grant, any old permission error is cleared, focus leaves the text field and the action
    // panel closes.
    if (granted) {
        setVoiceMode(voiceMode, true)
        setVoiceError(voiceError, null)
        focusManager.clearFocus()
        setShowActions(showActions, false)
        return
    }
    // On denial, voice mode is forced off so text input stays active, and the error explains why.
    setVoiceMode(voiceMode, false)
    setVoiceError(voiceError, "未授予麦克风权限，无法发送语音消息。")
}

private fun cancelVoiceRecording(
    recorder: VoiceSampleRecorder,
    recording: MutableState<Boolean>,
    timerJob: MutableState<Job?>,
    recordingSeconds: MutableIntState,
) {
    // Does nothing unless a recording is in progress, so repeated or late calls never touch the
    // recorder.
    if (!getRecording(recording)) {
        return
    }
    setRecording(recording, false)
    // The timer job is cancelled before the counter is reset to 0, so no later tick runs against
    // the reset count.
    getTimerJob(timerJob)?.cancel()
    setTimerJob(timerJob, null)
    setRecordingSeconds(recordingSeconds, 0)
    recorder.cancel()
}

/**
 * Maps a voice-send failure to text for the user. Branches are checked in order, so a 401
 * expired-login error wins over whatever its message says, and a null or blank message falls back
 * to a generic network hint.
 */
private fun friendlyVoiceError(failure: Throwable): String {
    return when {
        failure is GenealogyApiException && failure.statusCode == 401 -> "家谱登录已过期，请退出账号后重新登录。"
        // Matched by type rather than by message, so a timeout always gets its own text.
        failure is TimeoutCancellationException -> "这次语音处理超过 2 分半仍未完成，请检查网络后再试。"
        // A message that mentions voice transcription is shown in full after a "didn't hear
        // clearly" prefix.
        failure.message?.contains("语音转写") == true -> "没有听清语音：${failure.message}"
        else -> failure.message?.takeIf { it.isNotBlank() } ?: "语音消息发送失败，请检查网络后重试。"
    }
}
