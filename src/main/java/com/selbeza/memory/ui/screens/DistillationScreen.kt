package com.selbeza.memory.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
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
import com.selbeza.memory.ui.components.LightScreenHeader
import com.selbeza.memory.ui.theme.paper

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
    // Keyed on person.id, so edits survive the new person copy that onPersonChanged sends back
    // (same id) and reset only when a different person is shown.
    var biography by remember(person.id) { mutableStateOf(person.biography) }
    var tone by remember(person.id) { mutableStateOf(person.tone) }
    // Catchphrases are edited as one string joined with "、", not as a list.
    var catchphrases by remember(person.id) { mutableStateOf(person.catchphrases.joinToString("、")) }
    var favoriteFoods by remember(person.id) { mutableStateOf(person.favoriteFoods) }
    var hobbies by remember(person.id) { mutableStateOf(person.hobbies) }
    // Not keyed on person.id, so busy and message carry over when the shown person changes.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // A null uri means the picker was cancelled, and nothing is saved.
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // Only the evidence list changes here; the unsaved text fields stay as typed because
            // their state is keyed on the id.
            onPersonChanged(
                person.appendEvidence(
                    MemoryEvidence(
                        id = "distill-audio-${System.currentTimeMillis()}",
                        type = EvidenceKind.VOICE,
                        title = "访谈录音",
                        description = "保存了一段人格蒸馏访谈录音：${queryName(context, uri) ?: "本地音频"}。",
                        source = "用户上传 · 待转写",
                        tags = listOf("蒸馏", "访谈", "声音"),
                    ),
                ),
            )
            message = "访谈录音已保存，转写服务接入后可自动提炼"
        }
    }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            onPersonChanged(
                person.appendEvidence(
                    MemoryEvidence(
                        id = "distill-video-${System.currentTimeMillis()}",
                        type = EvidenceKind.VIDEO,
                        title = "访谈影像",
                        description = "保存了一段人格蒸馏访谈影像：${queryName(context, uri) ?: "本地视频"}。",
                        source = "用户上传 · 待转写",
                        tags = listOf("蒸馏", "访谈", "影像"),
                    ),
                ),
            )
            message = "访谈影像已保存，转写服务接入后可自动提炼"
        }
    }
    Column(
        modifier = modifier.fillMaxSize().background(paper).statusBarsPadding(),
    ) {
        LightScreenHeader("人格蒸馏", onBack)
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
                DistillationBiographySection(
                    biography = biography,
                    tone = tone,
                    catchphrases = catchphrases,
                    favoriteFoods = favoriteFoods,
                    hobbies = hobbies,
                    onBiographyChange = { biography = it },
                    onToneChange = { tone = it },
                    onCatchphrasesChange = { catchphrases = it },
                    onFavoriteFoodsChange = { favoriteFoods = it },
                    onHobbiesChange = { hobbies = it },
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
                    setBusy = { busy = it },
                    setMessage = { message = it },
                )
            }
            item {
                DistillationFooter()
            }
        }
    }
}

private fun MemoriamPerson.appendEvidence(evidence: MemoryEvidence): MemoriamPerson {
    // The new item goes first, so on a duplicate id distinctBy keeps it and drops the older entry
    // with that id.
    return copy(evidence = (listOf(evidence) + this.evidence).distinctBy { it.id })
}
