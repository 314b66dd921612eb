/*
 * Runs the voice-call loop with a memorial person: it checks server capabilities, records a clip,
 * uploads it, shows the transcript and reply, and then fetches and plays the reply audio.
 * Compose-observable properties expose the phase, timers, texts and errors, and only this class
 * writes them. startRecording moves READY to RECORDING and starts a one-second ticker that calls
 * stopAndSend when the cap is reached. stopAndSend moves to PROCESSING, and the finally block of
 * its coroutine returns to READY whatever the outcome. Reply audio downloads in a separate
 * coroutine, and dispose cancels the recorder and releases the player.
 */
package com.selbeza.memory.ui.screens

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyApiException
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.ui.media.CallAudioController
import com.selbeza.memory.ui.media.VoiceSampleRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * onChatId and onTurn let the owner persist the conversation id and each completed exchange; both
 * run from coroutines launched on scope.
 */
class CallConversationState(
    private val context: Context,
    private val scope: CoroutineScope,
    val person: MemoriamPerson,
    private val session: GenealogySession,
    private val api: GenealogyApiClient,
    initialChatId: String?,
    private val onChatId: (String) -> Unit,
    private val onTurn: (transcript: String, reply: String) -> Unit
) {
    var phase by mutableStateOf(CallTurnPhase.READY)
        private set
    var recordingSeconds by mutableIntStateOf(0)
        private set
    var processingSeconds by mutableIntStateOf(0)
        private set
    var transcript by mutableStateOf("")
        private set
    var replyText by mutableStateOf("")
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var audioPlaying by mutableStateOf(false)
        private set
    /**
     * Null means the capability lookup has not finished or has failed; only an explicit false
     * blocks recording, and a null value lets it proceed.
     */
    var asrConfigured by mutableStateOf<Boolean?>(null)
        private set
    var speechConfigured by mutableStateOf<Boolean?>(null)
        private set

    /**
     * Starts empty when there is no earlier chat, is sent as conversationId, and is replaced by
     * the server's id after a turn returns one.
     */
    var chatId by mutableStateOf(initialChatId.orEmpty())
        private set

    /**
     * Evaluated once at construction, so it does not follow later changes to the person's ids.
     */
    val canTalk = !person.genealogyId.isNullOrBlank() && !person.memberId.isNullOrBlank()

    private val recorder = VoiceSampleRecorder(context.applicationContext)
    private val player = CallAudioController(context.applicationContext)
    private var replyAudio: ByteArray? = null
    private var timerJob: Job? = null

    /**
     * Failures are swallowed by runCatching, which leaves both capability flags null.
     */
    init {
        if (canTalk) {
            scope.launch {
                runCatching {
                    api.getMemorialCapabilities(session, person.genealogyId.orEmpty())
                }.onSuccess { capabilities ->
                    asrConfigured = capabilities.asrConfigured
                    speechConfigured = capabilities.speechConfigured
                }
            }
        }
    }

    val hasReply get() = replyText.isNotBlank()
    val isRecording get() = phase == CallTurnPhase.RECORDING
    val isProcessing get() = phase == CallTurnPhase.PROCESSING

    fun reportError(message: String) {
        error = message
    }

    fun playGreeting() {
        error = null
        player.play(
            person = person,
            onState = { playing, message ->
                audioPlaying = playing
                if (message != null) error = message
            }
        )
    }

    fun replay() {
        error = null
        when {
            // Cached audio from the latest downloaded reply takes priority; a text-only reply
            // shows an error instead of falling back to the greeting.
            replyAudio != null -> playReplyAudio(replyAudio!!)
            replyText.isNotBlank() -> error = "这条回复没有可播放的语音，请查看上方文字。"
            else -> playGreeting()
        }
    }

    fun startRecording() {
        if (!canTalk) {
            error = "这个人物还没有启用家谱缅怀档案，暂时无法语音对话。"
            return
        }
        if (asrConfigured == false) {
            error = "语音识别尚未配置，暂时无法语音对话。请返回文字聊天，或联系家谱管理员配置语音识别。"
            return
        }
        // Taps during an in-flight turn are ignored so that a second upload cannot overlap the
        // first.
        if (phase == CallTurnPhase.PROCESSING) return
        // Stops greeting or reply playback so that it is not captured by the microphone.
        player.stop()
        audioPlaying = false
        error = null
        recorder.start().onSuccess {
            phase = CallTurnPhase.RECORDING
            recordingSeconds = 0
            timerJob?.cancel()
            // The phase is re-checked after each delay because stopAndSend may have run during the
            // sleep. After 30 ticks recordingSeconds reaches 30 and the clip is sent
            // automatically.
            timerJob = scope.launch {
                while (phase == CallTurnPhase.RECORDING) {
                    delay(1_000)
                    if (phase != CallTurnPhase.RECORDING) break
                    recordingSeconds++
                    if (recordingSeconds >= MAX_RECORDING_SECONDS) {
                        stopAndSend()
                        break
                    }
                }
            }
        }.onFailure { failure ->
            phase = CallTurnPhase.READY
            error = failure.message?.takeIf { it.isNotBlank() } ?: "麦克风无法启动，请检查录音权限"
        }
    }

    fun stopAndSend() {
        if (phase != CallTurnPhase.RECORDING) return
        timerJob?.cancel()
        timerJob = null
        // Captured before the finally block resets the counter, because it is sent as
        // durationSeconds.
        val seconds = recordingSeconds
        // The counter only advances on full ticks, so a clip stopped before the first second has
        // passed is discarded without uploading.
        if (seconds < 1) {
            recorder.cancel()
            phase = CallTurnPhase.READY
            recordingSeconds = 0
            error = "说话时间太短，请靠近手机再说一次。"
            return
        }
        recorder.stop().onSuccess { uri ->
            phase = CallTurnPhase.PROCESSING
            processingSeconds = 0
            // Ends on its own once finally sets READY, and it is also cancelled explicitly there.
            val progressJob = scope.launch {
                while (phase == CallTurnPhase.PROCESSING) {
                    delay(1_000)
                    if (phase == CallTurnPhase.PROCESSING) processingSeconds++
                }
            }
            scope.launch {
                try {
                    val bytes = withContext(Dispatchers.IO) {
                        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    } ?: throw IllegalStateException("无法读取刚录下的声音")
                    // Files under 512 bytes are treated as an empty recording.
                    if (bytes.size < 512) throw IllegalStateException("录音内容为空，请重新说一次")

                    // 150_000 ms is 2.5 minutes, which matches the timeout message below.
                    val result = withTimeout(VOICE_TURN_TIMEOUT_MS) {
                        api.sendVoiceChat(
                            session = session,
                            genealogyId = person.genealogyId.orEmpty(),
                            memberId = person.memberId.orEmpty(),
                            conversationId = chatId,
                            audioBytes = bytes,
                            audioFileName = "call-${System.currentTimeMillis()}.m4a",
                            audioMimeType = "audio/mp4",
                            durationSeconds = seconds
                        )
                    }
                    // Only a new non-blank id is adopted, so onChatId fires once per change rather
                    // than on every turn.
                    if (result.chatId.isNotBlank() && result.chatId != chatId) {
                        chatId = result.chatId
                        onChatId(result.chatId)
                    }
                    transcript = result.transcript.trim()
                    replyText = result.replyText.trim()
                    // onTurn runs only when both the transcript and the reply are non-blank;
                    // otherwise the partial text stays visible next to an error.
                    when {
                        result.transcript.isBlank() ->
                            error = friendlyAsrError(result.asrError)
                        result.replyText.isBlank() ->
                            error = "已经听到你说的话，但这次没有生成有效回复，请再说一次。"
                        else -> onTurn(transcript, replyText)
                    }
                    if (result.hasReplyAudio && result.replyMessageId.isNotBlank()) {
                        // Uses the result's id when present, falling back to the current chatId.
                        val conversationId = result.chatId.ifBlank { chatId }
                        scope.launch {
                            runCatching {
                                api.downloadChatMessageAudio(
                                    session, person.genealogyId.orEmpty(),
                                    conversationId, result.replyMessageId
                                )
                            }.onSuccess { audio ->
                                replyAudio = audio
                                // The outer coroutine reaches its finally block without waiting
                                // for this download, so the phase is normally READY here and the
                                // reply plays at once. If a new recording has started, the audio
                                // is only cached for replay.
                                if (phase == CallTurnPhase.READY) playReplyAudio(audio)
                            }.onFailure { failure ->
                                error = "回复文字已显示，但语音下载失败：${failure.message.orEmpty()}"
                            }
                        }
                    } else if (result.replyText.isNotBlank()) {
                        error = result.speechError.takeIf { it.isNotBlank() }
                            ?: "先人回复已生成，但语音合成暂不可用，已显示文字。"
                    }
                } catch (_: TimeoutCancellationException) {
                    error = "这次识别和回答超过 2 分半仍未完成。请检查网络后再试一次。"
                } catch (failure: Exception) {
                    error = friendlyApiError(failure)
                } finally {
                    progressJob.cancel()
                    // Runs on success, failure and timeout, so the UI always returns to a state
                    // where the user can talk again.
                    phase = CallTurnPhase.READY
                    recordingSeconds = 0
                    processingSeconds = 0
                }
            }
        }.onFailure { failure ->
            phase = CallTurnPhase.READY
            recordingSeconds = 0
            error = failure.message?.takeIf { it.isNotBlank() } ?: "录音保存失败，请重试"
        }
    }

    /**
     * Cancels any in-progress recording without sending it.
     */
    fun dispose() {
        timerJob?.cancel()
        timerJob = null
        recorder.cancel()
        player.release()
    }

    private fun playReplyAudio(audio: ByteArray) {
        player.playBytes(
            bytes = audio,
            onState = { playing, message ->
                audioPlaying = playing
                if (message != null) error = message
            },
            onFinished = { audioPlaying = false }
        )
    }

    /**
     * Any detail containing a not-configured marker gets fixed guidance; other non-blank details
     * are prefixed, and blank ones get a retry hint.
     */
    private fun friendlyAsrError(message: String): String {
        val detail = message.trim()
        if (detail.contains("尚未配置") || detail.contains("未配置")) {
            return "语音转写尚未配置。请联系家谱管理员在平台设置中启用阿里云百炼语音识别，或返回文字对话。"
        }
        return if (detail.isNotBlank()) "没有听清：$detail" else "没有听清，请靠近手机再说一次。"
    }

    /**
     * A 401 maps to a login-expired message. Messages about memorial data have one term swapped,
     * transcription failures reuse friendlyAsrError, and a blank message falls back to a network
     * hint.
     */
    private fun friendlyApiError(failure: Exception): String {
        if (failure is GenealogyApiException && failure.statusCode == 401) {
            return "家谱登录已过期，请退出账号后重新登录。"
        }
        val text = failure.message.orEmpty()
        return when {
            text.contains("纪念资料") || text.contains("缅怀资料") ->
                text.replace("纪念", "缅怀")
            text.contains("语音转写") -> friendlyAsrError(text)
            else -> text.takeIf { it.isNotBlank() } ?: "语音对话连接失败，请检查网络后重试。"
        }
    }

    private companion object {
        /**
         * Counted in timer ticks, so a recording stops automatically at about 30 seconds.
         */
        const val MAX_RECORDING_SECONDS = 30
        const val VOICE_TURN_TIMEOUT_MS = 150_000L
    }
}
