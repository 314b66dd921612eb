/*
 * Renders the optional audio section of the create form as a lazy list item. The held picker
 * launcher and the shared name state feed a MediaPanel, whose one action opens the picker for any
 * audio MIME type.
 */
package com.selbeza.memory.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Optional audio reference upload panel. */
class CreateScreenAudioItem(
    private val audioPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val audioName: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The detail shows the picked file name once audioName is set, and the hint text
        // otherwise.
        MediaPanel(
            title = "声音素材",
            detail = audioName.value ?: "可选：上传 10–30 秒单人语音",
            icon = Icons.Default.AudioFile,
            actions = listOf("选择音频" to { audioPicker.launch("audio/*") })
        )
    }
}
