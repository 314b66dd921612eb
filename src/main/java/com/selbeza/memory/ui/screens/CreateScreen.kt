/*
 * Collects a memorial persona's details and media into remembered state holders, then builds a
 * PersonaDraft from them on each recomposition. Activity-result launchers write picked or captured
 * photos, videos and audio into those same holders. The draft and the holders go to the list's
 * item classes. The pinned bottom button passes the draft to onGenerate once the name, the
 * relationship and both consents are present. ConsentRow, MediaPanel and PhotoPanel are shared
 * pieces for rendering toggles, media actions and the photo preview.
 */
package com.selbeza.memory.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.components.LightPrimaryButton
import com.selbeza.memory.ui.components.LightScreenHeader
import com.selbeza.memory.ui.components.LightSectionHeading
import com.selbeza.memory.ui.components.LightTextField
import com.selbeza.memory.ui.theme.paper
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft

/**
 * The create-archive form. Generating needs a name, a relationship and both consents; the draft
 * carries the two consents as one flag.
 */
@Composable
fun CreateScreen(
    onBack: () -> Unit,
    onGenerate: (PersonaDraft) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context serves the bitmap loading and name lookups in the result callbacks, and it is
    // also passed to the video item.
    val context = LocalContext.current
    // Each field has its own holder so the item classes can receive it and write edits into it
    // directly.
    val name = remember { mutableStateOf("") }
    val relationship = remember { mutableStateOf("") }
    val years = remember { mutableStateOf("") }
    val hometown = remember { mutableStateOf("") }
    val addressAs = remember { mutableStateOf("") }
    val tone = remember { mutableStateOf("") }
    val catchphrase = remember { mutableStateOf("") }
    // The photo is kept as a decoded Bitmap, whether it came from the picker or from the camera
    // preview.
    val photo = remember { mutableStateOf<Bitmap?>(null) }
    val photoName = remember { mutableStateOf<String?>(null) }
    val videoName = remember { mutableStateOf<String?>(null) }
    val videoUri = remember { mutableStateOf<String?>(null) }
    // This holds the target URI for a camera video until CaptureVideo reports back. The result
    // callback reads it here, because that contract returns only a success flag.
    val pendingVideoUri = remember { mutableStateOf<Uri?>(null) }
    val audioName = remember { mutableStateOf<String?>(null) }
    val audioUri = remember { mutableStateOf<String?>(null) }
    // These are two separate checkboxes, and the draft sees only their AND.
    val consent = remember { mutableStateOf(false) }
    val identityConfirmed = remember { mutableStateOf(false) }

    // A cancelled pick gives a null uri and changes nothing. A new pick replaces both the bitmap
    // and its label.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let {
            photo.value = loadBitmap(context, it)
            photoName.value = queryName(context, it) ?: "本地照片"
        }
    }
    // TakePicturePreview returns a Bitmap, not a URI, so there is no name to look up and a fixed
    // label is used.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let {
            photo.value = it
            photoName.value = "相机拍摄"
        }
    }
    // This uses the same contract as the photo picker. The media type is chosen by the launch
    // input, so the caller of launch decides that videos are offered.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let {
            videoUri.value = it.toString()
            videoName.value = queryName(context, it) ?: "本地视频"
        }
    }
    // When capture fails or no pending URI was set, any previously chosen video is kept.
    val videoCamera = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { success ->
        val captured = pendingVideoUri.value
        if (success && captured != null) {
            videoUri.value = captured.toString()
            videoName.value = queryName(context, captured) ?: "相机拍摄"
        }
        // The pending URI is cleared on every result, so a later capture cannot reuse a stale
        // target.
        pendingVideoUri.value = null
    }
    // GetContent takes the MIME type at launch, so the launching code decides that only audio is
    // offered.
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            audioUri.value = it.toString()
            audioName.value = queryName(context, it) ?: "本地音频"
        }
    }

    // The draft is rebuilt from trimmed values on every recomposition, so it always matches the
    // fields. For example, consent checked with identity unchecked gives consent = false.
    val draft = PersonaDraft(
        name = name.value.trim(),
        relationship = relationship.value.trim(),
        years = years.value.trim(),
        hometown = hometown.value.trim(),
        tone = tone.value.trim(),
        catchphrase = catchphrase.value.trim(),
        addressAs = addressAs.value.trim(),
        photo = photo.value,
        photoName = photoName.value,
        videoName = videoName.value,
        videoUri = videoUri.value,
        audioName = audioName.value,
        audioUri = audioUri.value,
        consent = consent.value && identityConfirmed.value,
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(paper)
            .statusBarsPadding(),
    ) {
        LightScreenHeader("新建缅怀档案", onBack)
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { LightSectionHeading("人物照片", "单人正面、光线均匀的照片效果最好") }
            // The photo item reads the photo from the draft rather than from the holders, so it
            // shows whatever the last recomposition built.
            item { with(PhotoPanelItem(draft, photoPicker, camera)) { Content() } }
            item { LightSectionHeading("基本资料", "姓名与关系为必填") }
            item { with(NameFieldItem(name)) { invoke() } }
            item { with(RelationshipFieldItem(relationship)) { invoke() } }
            item { with(BirthHometownRowItem(years, hometown)) { Content() } }
            item { with(AddressNameItem(addressAs)) { Content() } }
            item { with(CreateScreenToneItem(tone)) { invoke() } }
            item { with(CreateScreenCatchphraseItem(catchphrase)) { invoke() } }
            item { LightSectionHeading("影像与声音", "可选，之后也可以在形象与声音中补充") }
            // The video item receives the camera launcher together with pendingVideoUri, so
            // whatever it writes there is what the capture callback reads.
            item { with(CreateScreenVideoItem(videoPicker, context, videoCamera, videoName, pendingVideoUri)) { invoke() } }
            item { with(CreateScreenAudioItem(audioPicker, audioName)) { invoke() } }
            item { LightSectionHeading("授权与确认", "两项都确认后才能生成") }
            item { with(ConsentItem(consent)) { invoke() } }
            item { with(IdentityConsentItem(identityConfirmed)) { invoke() } }
        }
        // This row sits outside the LazyColumn, so the generate button stays pinned below the
        // scrolling list and above the navigation bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(paperSurface)
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 12.dp),
        ) {
            LightPrimaryButton(
                text = "生成缅怀档案",
                onClick = { onGenerate(draft) },
                modifier = Modifier.weight(1f),
                enabled = draft.name.isNotBlank() && draft.relationship.isNotBlank() && draft.consent,
            )
        }
    }
}

/**
 * The create form's text field: LightTextField with the form's argument order.
 */
@Composable
internal fun FormField(label: String, value: String, onValueChange: (String) -> Unit, placeholder: String) {
    // Only four arguments are passed, so singleLine and the line counts keep LightTextField's
    // defaults.
    LightTextField(label, value, onValueChange, placeholder)
}

/**
 * Each tap passes the inverted value to onCheckedChange, and the caller's holder is what actually
 * flips it. The tint switches with checked.
 */
@Composable
internal fun ConsentRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    title: String,
    body: String,
) {
    // The whole row toggles, not only the box.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (checked) referenceBlueSoft else paperSurface)
            .clickable { onCheckedChange(!checked) }
            .padding(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The checkbox calls onCheckedChange with its new value itself, so a tap on the box takes
        // the same path as a tap on the row.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(checkedColor = referenceBlue),
        )
        Spacer(Modifier.width(6.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = paperInk, style = MaterialTheme.typography.titleSmall)
            Text(body, color = paperMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Shows an icon, a title and a detail line above one outlined button per action pair. Each button
 * has weight 1f, so two actions split the width evenly, and an empty list leaves the button row
 * empty.
 */
@Composable
internal fun MediaPanel(
    title: String,
    detail: String,
    icon: ImageVector,
    actions: List<Pair<String, () -> Unit>>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(paperSurface, RoundedCornerShape(8.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = referenceBlue, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = paperInk, style = MaterialTheme.typography.titleMedium)
                Text(detail, color = paperMuted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            actions.forEach { (label, action) ->
                LightOutlinedButton(label, action, Modifier.weight(1f))
            }
        }
    }
}

/**
 * The preview is a 96.dp rounded square. A photo is cropped to fill it, and without one a
 * placeholder icon is centred on the soft blue fill.
 */
@Composable
internal fun PhotoPanel(
    draft: PersonaDraft,
    onPickPhoto: () -> Unit,
    onTakePhoto: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(paperSurface, RoundedCornerShape(8.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(referenceBlueSoft),
            contentAlignment = Alignment.Center,
        ) {
            val photo = draft.photo
            if (photo != null) {
                Image(
                    bitmap = photo.asImageBitmap(),
                    contentDescription = "人物照片",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(Icons.Default.AutoAwesome, contentDescription = null, tint = referenceBlue, modifier = Modifier.size(28.dp))
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null photoName shows the "no photo yet" text, so the label always has content.
            Text(draft.photoName ?: "尚未选择照片", color = paperMuted, style = MaterialTheme.typography.bodyMedium)
            LightOutlinedButton("选择照片", onPickPhoto, Modifier.fillMaxWidth())
            LightOutlinedButton("拍照", onTakePhoto, Modifier.fillMaxWidth(), Icons.Default.AddAPhoto)
        }
    }
}
