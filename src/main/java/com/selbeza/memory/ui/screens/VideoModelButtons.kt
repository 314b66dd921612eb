/*
 * Lays out the video-model actions inside a lazy list item and takes every editable field and
 * status value as state holders shared with its creator. Each click passes its work to
 * runModelAction together with the busy and message holders.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.VideoModelSettings
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.components.LightPrimaryButton

import kotlinx.coroutines.CoroutineScope

/**
 * Row holding two actions, verifying the key and saving the settings, both sent through
 * runModelAction with the same busy and message state.
 */
internal class VideoModelButtons(
    private val scope: CoroutineScope,
    private val api: GenealogyApiClient,
    private val session: GenealogySession,
    private val videoBaseUrl: MutableState<String>,
    private val videoModel: MutableState<String>,
    private val videoKey: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val videoSettings: MutableState<VideoModelSettings>
) {
    @Composable
    fun LazyItemScope.invoke() {
        // Each button reads busy.value for its enabled flag, so both buttons are disabled while
        // busy is true, and the row recomposes when busy changes.
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
            // The click lambda is remembered and rebuilt only when scope, api or session changes.
            // Because it passes the MutableState holders themselves, any URL, model or key typed
            // later is still read when the button is clicked.
            LightOutlinedButton("校验密钥", remember(scope, api, session) { { runModelAction(scope, busy, message) { testVideoModel(api, session, videoBaseUrl, videoModel, videoKey) } } }, Modifier.weight(1f), Icons.Default.Refresh, enabled = !busy.value)
            // Weight 1f on both buttons splits the row width equally. Whatever saveVideoModel
            // passes to its trailing lambda goes to applyVideo along with the settings, URL and
            // model holders.
            LightPrimaryButton("保存数字人", remember(scope, api, session) { { runModelAction(scope, busy, message) { saveVideoModel(api, session, videoBaseUrl, videoModel, videoKey) { applyVideo(videoSettings, videoBaseUrl, videoModel, it) } } } }, Modifier.weight(1f), enabled = !busy.value)
        }
    }
}
