/*
 * Sends the three current video fields to the API client's save call, passes the returned settings
 * to applyVideo, clears the key field, and returns a fixed status message for the caller to show.
 */
package com.selbeza.memory.ui.screens

import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.VideoModelSettings

// applyVideo writes the saved settings back into the screen's video state.
suspend fun saveVideoModel(
    api: GenealogyApiClient,
    session: GenealogySession,
    videoBaseUrl: androidx.compose.runtime.MutableState<String>,
    videoModel: androidx.compose.runtime.MutableState<String>,
    videoKey: androidx.compose.runtime.MutableState<String>,
    applyVideo: (VideoModelSettings) -> Unit,
): String {
    val updated = api.saveVideoModelSettings(session, videoBaseUrl.value, videoModel.value, videoKey.value)
    applyVideo(updated)
    // This runs only after a successful save, so a failed save leaves the typed key in place; once
    // configured, the key field's hint treats blank as keeping the stored key.
    videoKey.value = ""
    return "数字人模型设置已保存"
}
