/*
 * Shows the persona's portrait as a lazy-list card. The card's text, done flag and preview come
 * from the persona and preview states. Clicking it opens the system photo picker, limited to
 * images, through the launcher passed in. The result is handled by whoever registered that
 * launcher.
 */
package com.selbeza.memory.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import com.selbeza.memory.domain.PersonaDetail

@Composable
internal fun LazyItemScope.PersonaPortraitItem(
    canEdit: Boolean,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    persona: MutableState<PersonaDetail?>,
    busy: MutableState<Boolean>,
    portraitPreview: MutableState<ImageBitmap?>,
) {
    // The caller must only emit this item once persona holds a value; a null here throws.
    val detail = persona.value!!
    // The button is disabled while busy or when editing isn't allowed. The click lambda is
    // remembered per launcher, so it is rebuilt only when photoPicker changes.
    PersonaAssetCard(
        title = "人物照片",
        body = if (detail.hasPortrait) "已保存一张人物照片，可用于生成数字形象。" else "上传一张正面、清晰、光线均匀的照片。",
        isDone = detail.hasPortrait,
        actionLabel = when {
            // The busy label takes priority, so an in-progress save hides the re-upload wording.
            busy.value -> "正在保存照片…"
            persona.value!!.hasPortrait -> "重新上传照片"
            else -> "上传人物照片"
        },
        previewBitmap = portraitPreview.value,
        enabled = canEdit && !busy.value,
        onClick = remember(photoPicker) {
            { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
        },
    )
}
