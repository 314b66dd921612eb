/*
 * Draws one lazy-list row of the persona studio: the person's portrait, two photo-source buttons,
 * a generate button and the latest avatar message. Choosing or taking a photo only launches
 * activity launchers that the caller owns, so any new image comes back through the caller's result
 * callbacks, not through this function. Generation runs generateDigitalHuman on the caller's scope
 * and passes it the same busy and message MutableState objects that this row reads, so changes to
 * them during generation recompose the row. The caller must keep both states alive across
 * recompositions for the busy guard to hold.
 */
package com.selbeza.memory.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.AvatarGenerationProvider
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.components.LightPrimaryButton
import com.selbeza.memory.ui.components.LightStatusPill
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceBlue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As an extension on LazyItemScope, this can only be placed inside a lazy list item. It keeps no
 * state of its own and never calls onPersonChanged directly; it only forwards it to
 * generateDigitalHuman.
 */
@Composable
internal fun LazyItemScope.PersonaStudioPhotoItem(
    scope: CoroutineScope,
    person: MemoriamPerson,
    avatarProvider: AvatarGenerationProvider,
    onPersonChanged: (MemoriamPerson) -> Unit,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    photoCamera: ManagedActivityResultLauncher<Void?, Bitmap?>,
    avatarBusyState: MutableState<Boolean>,
    avatarMessageState: MutableState<String?>,
) {
    // Reading through delegates subscribes this composable to both states, so a change made by the
    // generation code triggers recomposition. Writes still go through the MutableState objects
    // that are passed on below.
    val avatarBusy by avatarBusyState
    val avatarMessage by avatarMessageState

    Column(
        modifier = Modifier.fillMaxWidth().background(paperSurface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A fixed 82 dp square with 8 dp rounded corners and a dark fill, so the row keeps the
            // same height whether or not a portrait exists.
            Box(
                modifier = Modifier.size(82.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF161C1D)),
                contentAlignment = Alignment.Center,
            ) {
                // The local copy lets the null check smart-cast to a non-null Bitmap. Without a
                // bitmap, a tinted icon with no content description takes its place.
                val portraitBitmap = person.portraitBitmap
                if (portraitBitmap != null) {
                    // Crop scaling fills the square by cutting the longer side; for example, a
                    // 400×600 bitmap loses part of its top and bottom to fit the 82×82 box.
                    Image(
                        bitmap = portraitBitmap.asImageBitmap(),
                        contentDescription = "\u4eba\u7269\u7167\u7247",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(
                        Icons.Default.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = referenceBlue,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column all the width left after the 82 dp box and the 12 dp
            // spacer.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text("\u4eba\u7269\u7167\u7247", color = paperInk, style = MaterialTheme.typography.titleMedium)
                // The subtitle depends only on photoUri, so a portrait bitmap without a stored URI
                // still shows the second label.
                Text(
                    if (person.photoUri != null) "\u5df2\u4fdd\u5b58\u5230\u5f53\u524d\u6863\u6848"
                    else "\u5efa\u8bae\u5355\u4eba\u6b63\u9762\u3001\u5149\u7ebf\u5747\u5300",
                    color = paperMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The pill depends only on digitalHumanId, so it keeps showing an earlier result
                // while a new generation is busy.
                LightStatusPill(
                    if (person.digitalHumanId != null) "\u6570\u5b57\u4eba\u5df2\u5efa\u7acb"
                    else "\u7b49\u5f85\u7167\u7247\u4e0e\u751f\u6210"
                )
            }
        }
        // Both buttons take weight 1f, so they split the row evenly around the 8 dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LightOutlinedButton(
                onClick = {
                    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                modifier = Modifier.weight(1f),
            ) {
                Text("\u9009\u62e9\u7167\u7247")
            }
            // The launcher's input type is Void?, so null is the only argument; the returned
            // Bitmap goes to the caller's registered callback.
            LightOutlinedButton(
                onClick = { photoCamera.launch(null) },
                modifier = Modifier.weight(1f),
            ) {
                Text("\u62cd\u7167")
            }
        }
        // Generation needs a stored photo or a portrait and no request already running.
        LightPrimaryButton(
            if (avatarBusy) "\u6b63\u5728\u751f\u6210\u2026" else "\u751f\u6210\u6570\u5b57\u4eba",
            {
                // The busy flag is checked again at click time as well as through the enabled
                // flag, so a tap handled before the disabled state is drawn does not start a
                // second generation.
                if (!avatarBusy) {
                    // Removing this item from composition does not by itself cancel the coroutine,
                    // because the scope comes from the caller.
                    scope.launch {
                        generateDigitalHuman(person, avatarProvider, avatarBusyState, avatarMessageState, onPersonChanged)
                    }
                }
            },
            Modifier.fillMaxWidth(),
            Icons.Default.AutoAwesome,
            !avatarBusy && (person.photoUri != null || person.portraitBitmap != null),
        )
        // Nothing is drawn while the message is null, so the column then ends at the generate
        // button.
        avatarMessage?.let {
            Text(it, color = paperMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
