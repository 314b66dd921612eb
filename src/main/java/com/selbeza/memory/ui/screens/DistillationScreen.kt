/*
 * Lets the user edit a remembered person's profile fields and attach interview audio or video as
 * evidence records. The screen keeps the editable text in Compose state keyed to the person's id
 * and hands the same state holders to the biography and save sections, so both work on one copy of
 * the edits. Each picker result becomes a new MemoryEvidence entry, which is added through
 * appendEvidence and reported upward through onPersonChanged; the screen never stores the updated
 * person itself. The media section counts saved interview entries from the person it is given.
 */
package com.selbeza.memory.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selbeza.memory.data.EvidenceKind
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.data.MemoryEvidence
import com.selbeza.memory.domain.PersonalityDistillationProvider
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.components.LightScreenHeader
import com.selbeza.memory.ui.components.LightSectionHeading
import com.selbeza.memory.ui.theme.paper
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperLine
import com.selbeza.memory.ui.theme.paperMuted

/**
 * Stateless about the person: every change goes out through onPersonChanged, and the caller must
 * pass the updated person back in for the count and later appends to see it.
 */
@Composable
fun DistillationScreen(
    person: MemoriamPerson,
    provider: PersonalityDistillationProvider,
    onPersonChanged: (MemoriamPerson) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on person.id, so edits survive recompositions with the same person but reset to the
    // stored values when a different id is shown.
    val biography = remember(person.id) { mutableStateOf(person.biography) }
    val tone = remember(person.id) { mutableStateOf(person.tone) }
    // Catchphrases are edited as one string, joined with "、"; for example ["a", "b"] becomes
    // "a、b".
    val catchphrases = remember(person.id) { mutableStateOf(person.catchphrases.joinToString("、")) }
    val favoriteFoods = remember(person.id) { mutableStateOf(person.favoriteFoods) }
    val hobbies = remember(person.id) { mutableStateOf(person.hobbies) }
    // These two are not keyed on the person, so a busy flag or status message outlives a switch to
    // another person.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // GetContent is launched with a MIME type, so the audio picker takes a String input.
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // The millisecond timestamp in the id keeps successive uploads distinct, since
            // appendEvidence drops entries that share an id.
            onPersonChanged(
                person.appendEvidence(
                    MemoryEvidence(
                        id = "distill-audio-${System.currentTimeMillis()}",
                        kind = EvidenceKind.VOICE,
                        title = "访谈录音",
                        quote = "保存了一段人格蒸馏访谈录音：${queryName(context, uri) ?: "本地音频"}。",
                        source = "用户上传 · 待转写",
                        tags = listOf("蒸馏", "访谈", "声音"),
                    ),
                ),
            )
            // Overwrites any earlier status text, including one left by the save section.
            message.value = "访谈录音已保存，转写服务接入后可自动提炼"
        }
    }
    // Mirrors the audio flow, but PickVisualMedia takes a PickVisualMediaRequest and the entry
    // gets the VIDEO kind and its own id prefix.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            onPersonChanged(
                person.appendEvidence(
                    MemoryEvidence(
                        id = "distill-video-${System.currentTimeMillis()}",
                        kind = EvidenceKind.VIDEO,
                        title = "访谈影像",
                        quote = "保存了一段人格蒸馏访谈影像：${queryName(context, uri) ?: "本地视频"}。",
                        source = "用户上传 · 待转写",
                        tags = listOf("蒸馏", "访谈", "影像"),
                    ),
                ),
            )
            message.value = "访谈影像已保存，转写服务接入后可自动提炼"
        }
    }
    Column(
        modifier = modifier.fillMaxSize().background(paper).statusBarsPadding(),
    ) {
        LightScreenHeader("人格蒸馏", onBack)
        // weight(1f) lets the list take the height left under the header and scroll inside it.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            item {
                DistillationIntro()
            }
            item {
                DistillationSubhead()
            }
            item {
                // Receives the same state objects that the save section reads, so typing here
                // changes what that section sees.
                DistillationBiographySection(
                    biography = biography,
                    tone = tone,
                    catchphrases = catchphrases,
                    favoriteFoods = favoriteFoods,
                    hobbies = hobbies,
                )
            }
            item {
                DistillationDivider()
            }
            item {
                DistillationMediaSection(
                    audioPicker = audioPicker,
                    videoPicker = videoPicker,
                    person = person,
                )
            }
            item {
                // Gets the busy and message holders as well, so its status text shares one slot
                // with the pickers' confirmations.
                DistillationSaveSection(
                    scope = scope,
                    provider = provider,
                    person = person,
                    tone = tone,
                    catchphrases = catchphrases,
                    biography = biography,
                    favoriteFoods = favoriteFoods,
                    hobbies = hobbies,
                    busy = busy,
                    message = message,
                    onPersonChanged = onPersonChanged,
                )
            }
            item {
                DistillationFooter()
            }
        }
    }
}

@Composable
private fun DistillationIntro() {
    Text(
        "把生平、说话方式和访谈材料整理成可追溯的人格摘要，让 AI 缅怀形象的回应更贴近记忆中的样子。",
        color = paperInk,
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun DistillationSubhead() {
    LightSectionHeading("人物资料", "越具体越好，保存后可以随时补充。")
}

@Composable
private fun DistillationDivider() {
    HorizontalDivider(color = paperLine)
}

@Composable
private fun DistillationMediaSection(
    audioPicker: ManagedActivityResultLauncher<String, Uri?>,
    videoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    person: MemoriamPerson,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        LightSectionHeading("访谈材料", "上传家人访谈录音或影像，会作为记忆来源保存。")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LightOutlinedButton("访谈录音", { audioPicker.launch("audio/*") }, Modifier.weight(1f), Icons.Default.AudioFile)
            LightOutlinedButton(
                "访谈影像",
                { videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) },
                Modifier.weight(1f),
                Icons.Default.VideoFile,
            )
        }
        // Counts the interview entries the two pickers added, which carry the "访谈" tag.
        Text(
            "已保存 ${person.evidence.count { "访谈" in it.tags }} 份访谈材料",
            color = paperMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun DistillationFooter() {
    Text(
        "人格摘要会写入记忆档案并注明来源；AI 缅怀形象不是本人。",
        color = paperMuted,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Puts the new entry first, then keeps only the first entry for each id, so the new entry replaces
 * an older one with the same id. Example: existing [a, b] plus a new a2 with a's id gives [a2, a,
 * b], which distinctBy reduces to [a2, b].
 */
internal fun MemoriamPerson.appendEvidence(evidence: MemoryEvidence): MemoriamPerson {
    return copy(evidence = (listOf(evidence) + this.evidence).distinctBy { it.id })
}
