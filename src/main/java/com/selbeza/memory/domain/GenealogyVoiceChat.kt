/*
 * Uploads a recorded voice turn to a memorial chat and maps the JSON response into a
 * VoiceChatTurn. The chat id comes from the caller or from prepareChat. The reply's audio is
 * fetched with the session's base URL and token when the response points to it.
 */
package com.selbeza.memory.domain

/**
 * Sends one voice turn, preparing a server chat when none is given and
 * recreating it once if the given chat is no longer found.
 */
internal suspend fun GenealogyApiClient.sendVoiceChatTurn(
    chatId: String,
    session: GenealogySession,
    genealogyId: String,
    memberId: String,
    audioBytes: ByteArray,
    fileName: String,
    mimeType: String,
    durationSeconds: Int
): VoiceChatTurn {
    // A whitespace-only id counts as missing, so a new chat is prepared before the upload.
    var activeChatId = chatId.trim()
    if (activeChatId.isBlank()) {
        activeChatId = prepareChat(session, genealogyId, memberId).chatId
    }
    val response = try {
        uploadVoiceTurn(
            session = session,
            genealogyId = genealogyId,
            chatId = activeChatId,
            audioBytes = audioBytes,
            fileName = fileName,
            mimeType = mimeType,
            durationSeconds = durationSeconds
        )
    } catch (err: GenealogyApiException) {
        // Only a 404 on a chat id the caller supplied triggers a retry. A 404 on a chat just
        // prepared above, or any other status, is rethrown. A failure of the retry itself
        // propagates.
        if (err.statusCode != 404 || chatId.isBlank()) throw err
        activeChatId = prepareChat(session, genealogyId, memberId).chatId
        uploadVoiceTurn(
            session = session,
            genealogyId = genealogyId,
            chatId = activeChatId,
            audioBytes = audioBytes,
            fileName = fileName,
            mimeType = mimeType,
            durationSeconds = durationSeconds
        )
    }
    val reply = response.optJSONObject("reply")
    val replyId = reply?.optString("id").orEmpty()
    val speechError = response.optString("speech_error")
    // Audio is downloaded only when the reply has both an id and a non-empty audio_path. For
    // example, id "r1" with audio_path "" gives no download and hasReplyAudio false.
    val hasReplyAudio = replyId.isNotBlank() && reply?.optString("audio_path").orEmpty().isNotBlank()
    // A failed audio download is ignored; the text reply is still returned.
    val replyAudio = if (hasReplyAudio) {
        runCatching {
            requestBytes(
                baseUrl = session.baseUrl,
                method = "GET",
                path = "/api/genealogies/${GenealogyApiClient.encodePath(genealogyId)}" +
                    "/memorial/chats/${GenealogyApiClient.encodePath(activeChatId)}" +
                    "/media/${GenealogyApiClient.encodePath(replyId)}",
                token = session.token,
                accept = "audio/mpeg,audio/*"
            )
        }.getOrNull()
    } else {
        null
    }
    // hasReplyAudio can be true while replyAudio is null, which means the download failed. chatId
    // is the id actually used, so callers can store a recreated chat.
    return VoiceChatTurn(
        chatId = activeChatId,
        transcript = response.optString("transcript"),
        replyText = reply?.optString("content").orEmpty(),
        replyMessageId = replyId,
        replyAudio = replyAudio,
        hasReplyAudio = hasReplyAudio,
        source = response.optString("source"),
        asrError = response.optString("asr_error"),
        speechError = speechError
    )
}
