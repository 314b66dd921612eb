/*
 * Wraps one chat message and everything its playback needs into a no-argument callable, so it can
 * be handed to a click handler as an object rather than a lambda. It holds the shared Compose
 * states for the playing, loading, error and chat id values. It also holds the visible message
 * list, the message-change callback, the audio controller, the coroutine scope, the API client and
 * the session.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selbeza.memory.data.ChatMessage
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.ui.media.CallAudioController
import kotlinx.coroutines.CoroutineScope

internal class PlayVoiceMessageAction(
    private val message: ChatMessage,
    private val audioPlayer: CallAudioController,
    private val person: MemoriamPerson,
    private val scope: CoroutineScope,
    private val playingMessageId: MutableState<String?>,
    private val voiceError: MutableState<String?>,
    private val chatId: MutableState<String>,
    private val loadingAudioId: MutableState<String?>,
    private val onMessagesChange: (List<ChatMessage>) -> Unit,
    private val visibleMessages: State<List<ChatMessage>>,
    private val api: GenealogyApiClient,
    private val session: GenealogySession
) : () -> Unit {
    /**
     * Forwards every captured value to playVoiceMessage, with the message passed last, on each
     * invocation.
     */
    override fun invoke() = playVoiceMessage(audioPlayer, person, scope, playingMessageId, voiceError, chatId, loadingAudioId, onMessagesChange, visibleMessages, api, session, message)
}
