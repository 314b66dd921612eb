package com.selbeza.memory.ui.screens

import androidx.compose.runtime.MutableState
import com.selbeza.memory.data.ChatMessage
import com.selbeza.memory.data.ChatMessageKind
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyApiException
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.ui.media.CallAudioController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Plays a voice message, toggling it off when it is already playing. Audio that is not cached is
// downloaded; if the server has lost the file, speech is regenerated and downloaded again.
fun playVoiceMessage(
    audioPlayer: CallAudioController,
    person: MemoriamPerson,
    scope: CoroutineScope,
    playingMessageId: MutableState<String?>,
    voiceError: MutableState<String?>,
    chatId: MutableState<String>,
    loadingAudioId: MutableState<String?>,
    onMessagesChange: (List<ChatMessage>) -> Unit,
    visibleMessages: List<ChatMessage>,
    api: GenealogyApiClient,
    session: GenealogySession,
    message: ChatMessage
) {
    if (message.kind != ChatMessageKind.VOICE) return
    if (playingMessageId.value == message.id) {
        audioPlayer.stop()
        playingMessageId.value = null
        return
    }
    val bytes = message.audio
    // An empty byte array counts as not cached and falls through to the download path.
    if (bytes != null && bytes.isNotEmpty()) {
        playVoiceMessageBytes(message, audioPlayer, playingMessageId, voiceError, bytes)
        return
    }
    val genealogyId = person.genealogyId.orEmpty()
    // Without both a genealogy id and a chat id the audio cannot be fetched, so the generic error
    // is shown.
    if (genealogyId.isNotBlank() && chatId.value.isNotBlank()) {
        loadingAudioId.value = message.id
        scope.launch {
            try {
                val downloaded = runCatching { api.downloadChatMessageAudio(session, genealogyId, chatId.value, message.id) }
                    .getOrElse { failure ->
                        // A missing audio file is regenerated; any other failure is reported.
                        val missingFile = (failure as? GenealogyApiException)?.statusCode == 404 ||
                            failure.message?.contains("音频不存在") == true
                        if (!missingFile) {
                            voiceError.value = friendlyVoiceError(failure)
                            return@launch
                        }
                        val rebuiltPath = runCatching {
                            api.synthesizeChatMessageSpeech(session, genealogyId, chatId.value, message.id)
                        }.getOrNull()?.optString("audio_path")
                        if (rebuiltPath.isNullOrBlank()) {
                            voiceError.value = "这条回复的音频文件已丢失，重新生成失败，请稍后再试。"
                            return@launch
                        }
                        // After regeneration the audio is downloaded only once more; a second
                        // failure becomes null and is reported below, with no further retry.
                        runCatching { api.downloadChatMessageAudio(session, genealogyId, chatId.value, message.id) }.getOrNull()
                    }
                if (downloaded == null) {
                    voiceError.value = "这条回复的音频文件已丢失，重新生成失败，请稍后再试。"
                    return@launch
                }
                // Stores the downloaded bytes in the message list so the next play skips the
                // network.
                onMessagesChange(visibleMessages.map { item -> if (item.id == message.id) item.copy(audio = downloaded) else item })
                playVoiceMessageBytes(message, audioPlayer, playingMessageId, voiceError, downloaded)
            } finally {
                // Runs on every exit, including the early return@launch paths, so the loading
                // marker never sticks.
                loadingAudioId.value = null
            }
        }
        return
    }
    voiceError.value = "这条语音暂时无法播放。"
}

private fun playVoiceMessageBytes(
    message: ChatMessage,
    audioPlayer: CallAudioController,
    playingMessageId: MutableState<String?>,
    voiceError: MutableState<String?>,
    bytes: ByteArray
) {
    // Set before playback starts, so a second tap during startup stops it rather than replaying.
    playingMessageId.value = message.id
    audioPlayer.playBytes(
        bytes,
        { playing, error ->
            if (!playing) playingMessageId.value = null
            if (error != null) voiceError.value = error
        },
        {
            playingMessageId.value = null
        }
    )
}
