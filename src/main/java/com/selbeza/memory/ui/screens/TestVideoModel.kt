/*
 * Passes the current, possibly unsaved, base URL, model and key to the API client's test call and
 * returns its string unchanged, without modifying any screen state.
 */
package com.selbeza.memory.ui.screens

import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession

suspend fun testVideoModel(
    api: GenealogyApiClient,
    session: GenealogySession,
    videoBaseUrl: androidx.compose.runtime.MutableState<String>,
    videoModel: androidx.compose.runtime.MutableState<String>,
    videoKey: androidx.compose.runtime.MutableState<String>,
): String {
    return api.testVideoModelSettings(session, videoBaseUrl.value, videoModel.value, videoKey.value)
}
