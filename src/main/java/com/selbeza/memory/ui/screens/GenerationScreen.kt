/*
 * Runs a timed, purely local walk through five labelled steps to turn a PersonaDraft into a
 * MemoriamPerson, then hands that person to onComplete. A LaunchedEffect raises completedSteps one
 * step at a time and finally sets generatedPerson with toPerson. The layout reads only those two
 * state values: they drive the animated progress bar, the step list, the headline, the description
 * text and the bottom action. Until generatedPerson is set, the portrait shows previewPerson and
 * only the cancel link is offered; afterwards only the confirm button is shown.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.selbeza.memory.data.AuthorizationState
import com.selbeza.memory.data.EvidenceKind
import com.selbeza.memory.data.MemberOrigin
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.data.MemoryEvidence
import com.selbeza.memory.ui.components.AiBadge
import com.selbeza.memory.ui.components.PortraitArt
import com.selbeza.memory.ui.theme.deepSurface
import com.selbeza.memory.ui.theme.hairline
import com.selbeza.memory.ui.theme.ink
import com.selbeza.memory.ui.theme.mist
import com.selbeza.memory.ui.theme.mutedText
import com.selbeza.memory.ui.theme.sage

import java.util.UUID

import kotlinx.coroutines.delay

/**
 * Step order matters: the step at index 3 gets the longer delay, and the list size is the
 * denominator of the progress fraction.
 */
private val demoSteps = listOf(
    "校验照片与素材",
    "整理人物关系与称呼",
    "提炼语气和口头语",
    "创建 AI 缅怀形象",
    "生成可撤回的演示档案"
)

/**
 * Leaving the composition cancels the step coroutine, so cancelling before the last step means no
 * person is built and onComplete is never called.
 */
@Composable
fun GenerationScreen(
    draft: PersonaDraft,
    onComplete: (MemoriamPerson) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Holds the number of finished steps, from 0 to demoSteps.size. It also serves as the index of
    // the active step, so once it equals the size no step is active.
    var completedSteps by remember { mutableIntStateOf(0) }
    // Stays null until every step has finished. Its non-null value switches the headline, the body
    // text and the bottom action.
    var generatedPerson by remember { mutableStateOf<MemoriamPerson?>(null) }

    // The coroutine is keyed on draft, so passing a different draft restarts the sequence.
    LaunchedEffect(draft) {
        demoSteps.indices.forEach { index ->
            delay(if (index == 3) 1050L else 720L)
            // Setting index + 1 after the delay means a step counts as done only after its wait.
            // After the first 720 ms the count is 1.
            completedSteps = index + 1
        }
        // The random suffix keeps each created profile distinct. The same id also prefixes every
        // evidence id that toPerson builds.
        generatedPerson = draft.toPerson(id = "created-${UUID.randomUUID()}")
    }

    // The fraction of steps completed. For example, 2 of 5 steps gives 0.4 and all 5 gives 1.0.
    val targetProgress = completedSteps.toFloat() / demoSteps.size
    // Eases toward each new target over 450 ms. Every step delay is at least 720 ms, so each
    // animation can finish before the next target arrives.
    val progress by animateFloatAsState(targetValue = targetProgress, animationSpec = tween(450), label = "generationProgress")
    // Before generation ends, the preview is rebuilt from the draft on every recomposition.
    val previewPerson = generatedPerson ?: draft.previewPerson()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ink)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AiBadge()
            Text(
                text = "本地演示",
                style = MaterialTheme.typography.labelMedium,
                color = mutedText
            )
        }
        // Together with the weight(1f) spacer lower down, this splits the free height 0.7 : 1,
        // which places the content somewhat above the vertical centre.
        Spacer(Modifier.weight(0.7f))
        PortraitArt(
            person = previewPerson,
            modifier = Modifier
                .size(186.dp)
                .clip(CircleShape),
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = if (generatedPerson == null) "正在整理${draft.name}的留声档案" else "档案已建立",
            style = MaterialTheme.typography.headlineMedium,
            color = mist,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = if (generatedPerson == null) {
                "真实服务中，照片驱动的形象与口型资产通常需要数分钟。这里用本地流程展示每一步状态。"
            } else {
                "演示档案仅保存在当前会话中。接入服务后，可在这里展示生成质量、授权凭证与撤回入口。"
            },
            style = MaterialTheme.typography.bodyMedium,
            color = mutedText,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(22.dp))

        // The lambda reads the animated value, so the bar moves smoothly between step counts
        // instead of jumping.
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp)),
            color = sage,
            trackColor = hairline
        )
        Spacer(Modifier.height(20.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(deepSurface)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Indices below completedSteps are complete and the one equal to it is active. With
            // completedSteps = 2, steps 0 and 1 are complete, step 2 is active and steps 3 and 4
            // are pending.
            demoSteps.forEachIndexed { index, text ->
                GenerationStep(
                    label = text,
                    complete = index < completedSteps,
                    active = index == completedSteps
                )
            }
        }

        Spacer(Modifier.weight(1f))
        // Copying the delegated state into a local val lets the null check smart-cast person, so
        // onComplete receives a non-null value.
        val person = generatedPerson
        if (person == null) {
            Text(
                text = "退出不会影响真实后台任务；本地演示会在退出后停止。",
                style = MaterialTheme.typography.labelMedium,
                color = mutedText,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "取消演示",
                modifier = Modifier
                    .clip(RoundedCornerShape(5.dp))
                    .clickable(onClick = onCancel)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                style = MaterialTheme.typography.labelLarge,
                color = sage
            )
        } else {
            // onComplete receives the exact instance built by toPerson, including its generated id
            // and evidence.
            Button(
                onClick = { onComplete(person) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(7.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = sage,
                    contentColor = Color(0xFF10251F)
                )
            ) {
                Text("进入纪念馆", style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/**
 * Draws one step row in one of three states. complete is checked before active, so complete wins
 * if both are true.
 */
@Composable
private fun GenerationStep(
    label: String,
    complete: Boolean,
    active: Boolean
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(23.dp)
                .clip(CircleShape)
                .background(
                    when {
                        complete -> sage
                        active -> sage.copy(alpha = 0.14f)
                        else -> Color.White.copy(alpha = 0.045f)
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            when {
                // The check icon has no content description; the label beside it carries the
                // meaning.
                complete -> Icon(Icons.Default.Check, null, tint = Color(0xFF10251F), modifier = Modifier.size(14.dp))
                active -> Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(sage))
                else -> Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(mutedText.copy(alpha = 0.4f)))
            }
        }
        Spacer(Modifier.size(10.dp))
        // Completed and active labels use the brighter colour, while pending ones are muted.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = if (complete || active) mist else mutedText
        )
    }
}

/**
 * Builds the person shown during generation. A blank name is replaced by a default label, and
 * summary and evidence are left empty. It shares portraitStyle, authorization, origin, the photo
 * and the media URIs with toPerson's result. Unlike toPerson, it leaves a blank addressAs as is
 * and sets no lastConversation.
 */
private fun PersonaDraft.previewPerson(): MemoriamPerson =
    MemoriamPerson(
        id = "preview",
        name = name.ifBlank { "新人物" },
        relationship = relationship,
        years = years,
        hometown = hometown,
        summary = "",
        tone = tone,
        catchphrases = listOfNotNull(catchphrase.takeIf { it.isNotBlank() }),
        addressAs = addressAs,
        portraitStyle = 3,
        authorization = AuthorizationState.AUTHORIZED,
        origin = MemberOrigin.CREATED,
        evidence = emptyList(),
        portraitBitmap = photo,
        voiceUri = audioUri,
        videoUri = videoUri
    )

/**
 * Builds the final person and its evidence list. Evidence is added in this order: photo, video and
 * voice (each only when its file name is non-null), then relation (always), then story (only for a
 * non-blank catchphrase). Each evidence id is the person id plus a suffix. For example, a draft
 * with only a photo name and a catchphrase yields three entries: "<id>-photo", "<id>-relation" and
 * "<id>-story".
 */
private fun PersonaDraft.toPerson(id: String): MemoriamPerson {
    val generatedEvidence = buildList {
        photoName?.let {
            add(
                MemoryEvidence(
                    id = "$id-photo",
                    kind = EvidenceKind.PHOTO,
                    title = "人物照片",
                    quote = "创建档案时保存了一张人物照片：$it。",
                    source = "用户上传 · 本机演示",
                    tags = listOf("形象")
                )
            )
        }
        videoName?.let {
            add(
                MemoryEvidence(
                    id = "$id-video",
                    kind = EvidenceKind.VIDEO,
                    title = "人物视频",
                    quote = "创建档案时保存了一段人物影像：$it。",
                    source = "用户上传 · 本机演示",
                    tags = listOf("影像")
                )
            )
        }
        audioName?.let {
            add(
                MemoryEvidence(
                    id = "$id-voice",
                    kind = EvidenceKind.VOICE,
                    title = "声音素材",
                    quote = "创建档案时保存了一段声音样本：$it。",
                    source = "用户上传 · 本机演示",
                    tags = listOf("声音")
                )
            )
        }
        add(
            MemoryEvidence(
                id = "$id-relation",
                kind = EvidenceKind.RELATION,
                title = "人物关系",
                quote = "${name}与当前账号的关系是${relationship}，称呼你为${addressAs.ifBlank { "你" }}。",
                source = "用户填写 · 待家谱核验",
                tags = listOf("关系", "称呼")
            )
        )
        // A blank catchphrase produces no story evidence and an empty catchphrases list.
        if (catchphrase.isNotBlank()) {
            add(
                MemoryEvidence(
                    id = "$id-story",
                    kind = EvidenceKind.STORY,
                    title = "语言特征",
                    quote = "常用口头语：$catchphrase。语气特征：$tone。",
                    source = "用户填写 · 待本人/亲属确认",
                    tags = listOf("口头禅", "语气")
                )
            )
        }
    }

    // Unlike the preview, the name is passed through unchanged even when blank, while addressAs
    // gets its default.
    return MemoriamPerson(
        id = id,
        name = name,
        relationship = relationship,
        years = years,
        hometown = hometown,
        summary = "这是一份新建立的留声档案。人物形象、语气与记忆会随着你的补充逐步完善。",
        tone = tone,
        catchphrases = listOfNotNull(catchphrase.takeIf { it.isNotBlank() }),
        addressAs = addressAs.ifBlank { "你" },
        portraitStyle = 3,
        authorization = AuthorizationState.AUTHORIZED,
        origin = MemberOrigin.CREATED,
        evidence = generatedEvidence,
        lastConversation = "尚未交流",
        portraitBitmap = photo,
        voiceUri = audioUri,
        videoUri = videoUri
    )
}
