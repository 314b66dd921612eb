/*
 * Renders one list item for setting a person's video: a status line, two buttons that start either
 * a gallery video picker or a camera capture, and a reset button shown only when the person has
 * their own video. The launchers and pendingVideoUri belong to the caller, and this item only
 * launches them. The capture target is stored in pendingVideoUri before the camera starts so that
 * the caller's result callback can find the recorded file. Changes to the person go out through
 * onPersonChanged as an altered copy.
 */
package com.selbeza.memory.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.theme.PaperInk
import com.selbeza.memory.ui.theme.PaperSurface

// 文件：影像设定 item
@Composable
internal fun LazyItemScope.VideoItem(
    person: MemoriamPerson,
    onPersonChanged: (MemoriamPerson) -> Unit,
    videoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    context: Context,
    videoCamera: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingVideoUri: MutableState<Uri?>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PaperSurface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The status is picked in order: a user video wins, then an origin named "DEMO" reports
        // the built-in sample, and anything else means nothing has been uploaded.
        Text(
            text = if (person.videoUri != null) {
                "当前：用户影像"
            } else if (person.origin.name == "DEMO") {
                "当前：内置示例影像"
            } else {
                "当前：尚未上传影像"
            },
            style = MaterialTheme.typography.titleMedium,
            color = PaperInk
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // VideoOnly limits the system picker to videos, and the chosen Uri, or null on cancel,
            // arrives in the caller's videoPicker callback rather than here.
            LightOutlinedButton(
                onClick = { videoPicker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)
                ) },
                modifier = Modifier.weight(1f)
            ) {
                Text("从相册选择")
            }
            LightOutlinedButton(
                onClick = {
                    // 先记下拍摄目标 Uri，录制完成后回调据此读取
                    val uri = createCaptureVideoUri(context)
                    pendingVideoUri.value = uri
                    videoCamera.launch(uri)
                },
                modifier = Modifier.weight(1f)
            ) {
                Text("拍摄影像")
            }
        }
        if (person.videoUri != null) {
            // Setting videoUri to null makes the status fall back to the sample or not-uploaded
            // text and removes this button on the next composition.
            LightOutlinedButton(
                "恢复默认示例影像",
                { onPersonChanged(person.copy(videoUri = null)) },
                Modifier.fillMaxWidth(),
                Icons.Default.Replay
            )
        }
    }
}
