package com.selbeza.memory.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selbeza.memory.data.ChatMessage
import com.selbeza.memory.data.ChatMessageKind
import com.selbeza.memory.data.ChatRole
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.ui.media.VoiceSampleRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.util.UUID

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
    // Clearing the flag before any other work means a second release call returns here, so one
    // recording is never stopped or sent twice.
    if (!recording.value) return
    recording.value = false
    timerJob.value?.cancel()
    timerJob.value = null
    val seconds = recordingSeconds.intValue
    // Anything under one whole second is discarded with cancel() rather than stop(), so no audio
    // file is read or sent.
    if (seconds < 1) {
        recordingSeconds.intValue = 0
        recorder.cancel()
        voiceError.value = "说话时间太短，请按住按钮再说话。"
        return
    }
    val finish = recorder.stop()
    val uri = finish.getOrElse {
        recordingSeconds.intValue = 0
        voiceError.value = it.message?.takeIf(String::isNotBlank) ?: "录音保存失败，请重试。"
        return
    }
    voiceError.value = null
    voiceProcessing.value = true
    // The id is fixed before launch so the pending bubble can be found and replaced later.
    val userMessageId = UUID.randomUUID().toString()
    scope.launch {
        val bytes = runCatching {
            withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } ?: error("无法读取刚录下的语音")
        }.getOrElse {
            voiceProcessing.value = false
            recordingSeconds.intValue = 0
            voiceError.value = it.message?.takeIf(String::isNotBlank) ?: "录音读取失败，请重试。"
            return@launch
        }
        // Fewer than 512 bytes counts as an empty recording, even if the read succeeded.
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
            voiceBytes = bytes,
            durationMs = seconds * 1000,
        )
        // Every later update is built from this snapshot, not from the list currently on screen.
        val withPending = visibleMessages + pendingUserMsg
        onMessagesChange(withPending)

        try {
            // 150_000 ms is 150 seconds. A timeout throws an Exception, so the catch below marks
            // the pending bubble as failed.
            val turn = withTimeout(150_000) {
                api.sendVoiceMessage(
                    session = session,
                    person = person,
                    audio = bytes,
                    durationSeconds = seconds,
                    chatId = chatId.value.takeIf(String::isNotBlank),
                )
            }
            // A blank or unchanged chat id from the server keeps the current session.
            if (turn.chatId.isNotBlank() && turn.chatId != chatId.value) {
                chatId.value = turn.chatId
                onChatSessionChanged(turn.chatId)
            }
            val userVoice = pendingUserMsg.copy(
                text = turn.transcript.trim(),
                errorText = if (turn.transcript.isBlank()) {
                    turn.asrError.takeIf(String::isNotBlank)
                        ?: "没有听清，请靠近手机再说一次。"
                } else {
                    null
                },
            )
            val withTranscript = withPending.map { msg ->
                if (msg.id == userMessageId) userVoice else msg
            }
            // An assistant message is added only when the reply text is non-blank. Its id falls
            // back to a random UUID.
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
                            voiceBytes = turn.replyAudio,
                            errorText = turn.speechError.takeIf(String::isNotBlank),
                        ),
                    )
                }
            }
            onMessagesChange(afterReply)
            // The status shows one problem at a time, in this order: no transcript, then no reply,
            // then no reply audio.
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
            val friendly = friendlyVoiceError(error)
            onMessagesChange(
                withPending.map { msg ->
                    if (msg.id == userMessageId) msg.copy(errorText = friendly)
                    else msg
                },
            )
            voiceError.value = friendly
        } finally {
            voiceProcessing.value = false
            recordingSeconds.intValue = 0
        }
    }
}
