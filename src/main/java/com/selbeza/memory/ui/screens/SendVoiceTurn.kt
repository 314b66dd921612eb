/*
 * Uploads a recorded voice clip for one person's chat and returns the resulting turn from the API
 * client.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.MutableState
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.VoiceChatTurn

internal suspend fun sendVoiceTurn(
    api: GenealogyApiClient,
    session: GenealogySession,
    person: MemoriamPerson,
    bytes: ByteArray,
    seconds: Int,
    chatId: MutableState<String>
): VoiceChatTurn {
    // Null ids are sent as empty strings rather than stopping the call here.
    val genealogyId = person.genealogyId.orEmpty()
    val memberId = person.memberId.orEmpty()
    // Reads chatId at call time, so the latest chat id is used, and names the upload with a
    // millisecond timestamp as an m4a file of type audio/mp4.
    return api.sendVoiceChat(session, genealogyId, memberId, chatId.value, bytes, "chat-${System.currentTimeMillis()}.m4a", "audio/mp4", seconds)
}
