/*
 * Renders the optional video section of the create form as a lazy list item. It offers two sources
 * through a MediaPanel: the visual media picker limited to videos, and camera capture into a Uri
 * made from the held context. The name state supplies the detail text.
 */
package com.selbeza.memory.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Video source panel with gallery upload and camera recording. */
class CreateScreenVideoItem(
    private val videoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val context: Context,
    private val videoCamera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val videoName: MutableState<String?>,
    private val pendingVideoUri: MutableState<Uri?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The detail shows the chosen video name when set, and the upload hint otherwise.
        MediaPanel(
            title = "视频素材",
            detail = videoName.value ?: "可选：上传一段正面说话视频",
            icon = Icons.Default.VideoFile,
            actions = listOf(
                "上传" to { videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) },
                "拍摄" to {
                    val uri = createCaptureVideoUri(context)
                    // The camera result is only a Boolean, so this shared state is the one place
                    // that keeps which Uri the recording was written to.
                    pendingVideoUri.value = uri
                    videoCamera.launch(uri)
                }
            )
        )
    }
}
