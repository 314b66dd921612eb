/*
 * Renders the video card for one persona, offering the system visual-media picker, limited to
 * video, for upload and a camera launch for capture. Readiness comes from a non-blank
 * digitalHumanPath rather than from a boolean flag.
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
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selbeza.memory.domain.PersonaDetail

/**
 * The camera launcher takes a Uri and returns a Boolean. The capture path hands it to
 * startVideoCapture together with pendingVideoUri.
 */
internal class GenealogyPersonaVideoItem(
    private val canEdit: Boolean,
    private val videoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val context: Context,
    private val videoCamera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val persona: MutableState<PersonaDetail?>,
    private val busy: MutableState<Boolean>,
    private val pendingVideoUri: MutableState<Uri?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // An empty or whitespace-only path counts as no video. persona must be non-null here, or
        // the !! throws.
        val hasVideo = persona.value!!.digitalHumanPath.isNotBlank()
        // Only upload is gated on canEdit and busy. No secondaryEnabled argument is passed, so the
        // capture button uses PersonaAssetCard's default for that parameter.
        PersonaAssetCard(
            title = "视频素材",
            summary = if (hasVideo) "已保存人物影像或生成的数字人视频。" else "可上传一段人物视频，帮助家人保留神态与动作。",
            ready = hasVideo,
            primaryActionLabel = "上传视频素材",
            onUpload = { videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) },
            secondaryActionLabel = "直接拍摄",
            onCapture = { startVideoCapture(context, videoCamera, pendingVideoUri) },
            uploadEnabled = canEdit && !busy.value,
            icon = Icons.Default.VideoFile,
            captureIcon = Icons.Default.Videocam,
        )
    }
}
