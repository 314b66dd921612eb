/*
 * Shows the photo panel for a persona draft and wires its two actions to launchers supplied by the
 * caller. Tapping only starts a launch: the picked Uri or captured Bitmap returns through whatever
 * callbacks those launchers were registered with.
 */
package com.selbeza.memory.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 照片面板：从相册选图或拍照。 */
class PhotoPanelItem(
    private val draft: PersonaDraft,
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val camera: ManagedActivityResultLauncher<Void?, Bitmap?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        PhotoPanel(
            draft = draft,
            onPickPhoto = {
                photoPicker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
            onTakePhoto = { camera.launch(null) },
        )
    }
}
