/*
 * Drives playback of voice chat messages and draws their bubble contents. playVoiceMessage takes
 * one of three paths: it stops the message already playing, plays bytes the message already holds,
 * or fetches the bytes in a coroutine, trying one regeneration when the download reports a missing
 * file. Every path that plays audio goes through playVoiceMessageBytes. Shared Compose state
 * (playingMessageId, loadingAudioId, voiceError) links the handler to VoiceMessageContent, which
 * reads the playing and loading flags to swap its icon and disable clicks. Downloaded audio is
 * written back into the message list through onMessagesChange, so later taps take the cached-bytes
 * path.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selbeza.memory.data.ChatMessage
import com.selbeza.memory.data.ChatMessageKind
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyApiException
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.ui.media.CallAudioController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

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
    visibleMessages: State<List<ChatMessage>>,
    api: GenealogyApiClient,
    session: GenealogySession,
    message: ChatMessage
) {
    // Non-voice messages are ignored silently, with no error set.
    if (message.kind != ChatMessageKind.VOICE) return
    // Tapping the message that is already playing acts as stop; this check must come before the
    // bytes check, or a second tap would restart playback instead of ending it.
    if (playingMessageId.value == message.id) {
        audioPlayer.stop()
        playingMessageId.value = null
        return
    }
    val bytes = message.audio
    // An empty array counts as absent, so such a message falls through to the download path.
    if (bytes != null && bytes.isNotEmpty()) {
        playVoiceMessageBytes(message, audioPlayer, playingMessageId, voiceError, bytes)
        return
    }
    val genealogyId = person.genealogyId.orEmpty()
    // The server request needs both ids; if either is blank, control skips to the generic error at
    // the end.
    if (genealogyId.isNotBlank() && chatId.value.isNotBlank()) {
        // Set before launching so the bubble shows a spinner and ignores clicks while the request
        // runs.
        loadingAudioId.value = message.id
        scope.launch {
            try {
                // runCatching turns any thrown exception into the getOrElse branch, and that
                // branch's last value becomes downloaded.
                val downloaded = runCatching { api.downloadChatMessageAudio(session, genealogyId, chatId.value, message.id) }
                    .getOrElse { failure ->
                        // A missing audio file is regenerated; any other failure is reported.
                        val missingFile = (failure as? GenealogyApiException)?.statusCode == 404 ||
                            failure.message?.contains("音频不存在") == true
                        // return@launch leaves the whole coroutine, not just the lambda, and the
                        // finally block still clears the loading id.
                        if (!missingFile) {
                            voiceError.value = friendlyVoiceError(failure)
                            return@launch
                        }
                        // A failed regeneration call and a response without a non-blank audio_path
                        // both end in the same fixed message.
                        val rebuiltPath = runCatching {
                            api.synthesizeChatMessageSpeech(session, genealogyId, chatId.value, message.id)
                        }.getOrNull()?.optString("audio_path")
                        if (rebuiltPath.isNullOrBlank()) {
                            voiceError.value = "这条回复的音频文件已丢失，重新生成失败，请稍后再试。"
                            return@launch
                        }
                        // After a successful regeneration the download is tried exactly once more;
                        // if that fails too, the result is null and is handled below.
                        runCatching { api.downloadChatMessageAudio(session, genealogyId, chatId.value, message.id) }.getOrNull()
                    }
                // downloaded is null only when the retried download after regeneration failed.
                if (downloaded == null) {
                    voiceError.value = "这条回复的音频文件已丢失，重新生成失败，请稍后再试。"
                    return@launch
                }
                // Stores the downloaded bytes in the current message list so the next play skips
                // the network.
                onMessagesChange(visibleMessages.value.map { item -> if (item.id == message.id) item.copy(audio = downloaded) else item })
                // Passes the original message value, which is safe because playVoiceMessageBytes
                // reads only its id.
                playVoiceMessageBytes(message, audioPlayer, playingMessageId, voiceError, downloaded)
            } finally {
                // Runs on every exit from the coroutine, including the early returns and thrown
                // errors, so the spinner is cleared.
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
    // The message is marked as playing before playback starts, so the stop toggle and the icon
    // react at once.
    playingMessageId.value = message.id
    // The first callback clears the playing id whenever playback reports it is not playing and
    // copies any error string into voiceError; the second callback clears the id unconditionally.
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

// Voice message bubble content: play/stop button, waveform and duration label.
@Composable
internal fun VoiceMessageContent(
    message: ChatMessage,
    isUser: Boolean,
    playing: Boolean,
    loading: Boolean,
    onPlay: () -> Unit
) {
    // Duration is rounded to the nearest second.
    val durationText = when {
        // Integer division after adding 500 rounds to the nearest second: 2,499 ms gives 2999/1000
        // = 2 and 2,500 ms gives 3. A duration of zero or less falls back to a playing label or a
        // generic label.
        message.durationMs > 0 -> "${(message.durationMs + 500) / 1000}″"
        playing -> "播放中"
        else -> "语音"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(5.dp))
            .clickable(enabled = !loading, onClick = onPlay),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = if (isUser) 0.58f else 0.9f)),
            contentAlignment = Alignment.Center
        ) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = ChatInk,
                    strokeWidth = 1.5.dp
                )
            } else {
                Icon(
                    if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                    if (playing) "停止播放" else "播放语音",
                    modifier = Modifier.size(18.dp),
                    tint = ChatInk
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        VoiceWaveform(active = playing, isUser = isUser)
        Spacer(Modifier.width(8.dp))
        Text(
            durationText,
            color = ChatInk.copy(alpha = 0.62f),
            style = MaterialTheme.typography.labelMedium
        )
    }
}

// Static bar waveform; taller bars while the message is playing.
@Composable
private fun VoiceWaveform(active: Boolean, isUser: Boolean) {
    // Both lists hold six bars and only their heights change with the active flag, so the row
    // keeps the same width whether or not the message is playing.
    val heights = if (active) listOf(8.dp, 17.dp, 25.dp, 15.dp, 21.dp, 11.dp)
    else listOf(7.dp, 12.dp, 18.dp, 11.dp, 16.dp, 8.dp)
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        heights.forEach { height ->
            Box(
                Modifier
                    .width(2.5.dp)
                    .height(height)
                    .clip(CircleShape)
                    .background(ChatInk.copy(alpha = if (isUser) 0.72f else 0.58f))
            )
        }
    }
}
