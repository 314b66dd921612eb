/*
 * Two composables for use as items in a lazy list: one edits a person's profile text, and the
 * other starts personality distillation and reports its progress. Both take the same caller-owned
 * MutableState holders, so text typed in the biography section is what the save section reads when
 * its button is pressed. The save section launches distillPersonality in the supplied
 * CoroutineScope and renders from busy and message, which that call receives.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.PersonalityDistillationProvider
import com.selbeza.memory.ui.components.LightPrimaryButton
import com.selbeza.memory.ui.components.LightStatusPill
import com.selbeza.memory.ui.components.LightTextField
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceBlue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stateless editor: each field shows a holder's current value and writes every edit straight back
 * to it, so the caller keeps the state and other sections see changes on the next recomposition.
 */
@Composable
fun LazyItemScope.DistillationBiographySection(
    biography: MutableState<String>,
    tone: MutableState<String>,
    catchphrases: MutableState<String>,
    favoriteFoods: MutableState<String>,
    hobbies: MutableState<String>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(paperSurface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Only the biography and tone fields are multi-line, with at least six and two visible
        // lines; the other three stay single-line.
        LightTextField("详细资料", biography.value, { biography.value = it }, "生平、家庭习惯、重要经历、常讲的事情", singleLine = false, minLines = 6)
        LightTextField("语气与说话方式", tone.value, { tone.value = it }, "例如：缓慢、少言，先问吃饭再问工作", singleLine = false, minLines = 2)
        LightTextField("常用口头语", catchphrases.value, { catchphrases.value = it }, "多个词语用顿号分隔")
        LightTextField("喜爱美食", favoriteFoods.value, { favoriteFoods.value = it }, "红烧肉、酒酿圆子")
        LightTextField("爱好", hobbies.value, { hobbies.value = it }, "养兰花、听评弹")
    }
}

/**
 * Renders the distillation status, the start button, a progress row and an optional message, all
 * driven by the holders passed in.
 */
@Composable
internal fun LazyItemScope.DistillationSaveSection(
    scope: CoroutineScope,
    provider: PersonalityDistillationProvider,
    person: MemoriamPerson,
    tone: MutableState<String>,
    catchphrases: MutableState<String>,
    biography: MutableState<String>,
    favoriteFoods: MutableState<String>,
    hobbies: MutableState<String>,
    onPersonChanged: (MemoriamPerson) -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(paperSurface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("当前状态", color = paperInk, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.weight(1f))
            // The pill depends only on whether personalityModelId is set on the person passed in,
            // so it changes once the caller supplies an updated person.
            LightStatusPill(if (person.personalityModelId != null) "已蒸馏" else "待开始")
        }
        LightPrimaryButton(
            text = if (busy.value) "正在蒸馏…" else "开始人格蒸馏",
            onClick = remember(scope, provider, person, tone, catchphrases, biography, favoriteFoods, hobbies, onPersonChanged) {
                {
                    scope.launch {
                        distillPersonality(
                            provider = provider,
                            person = person,
                            busy = busy,
                            message = message,
                            tone = tone,
                            catchphrases = catchphrases,
                            biography = biography,
                            favoriteFoods = favoriteFoods,
                            hobbies = hobbies,
                            onPersonChanged = onPersonChanged,
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = Icons.Default.Psychology,
            enabled = !busy.value && (biography.value.isNotBlank() || tone.value.isNotBlank() || catchphrases.value.isNotBlank()),
        )
        // The spinner row appears only while busy is true.
        if (busy.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = referenceBlue, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("整理关系、语言特征与记忆来源", color = paperMuted)
            }
        }
        // The message line is shown only when message holds a non-null value.
        message.value?.let { value ->
            Text(value, color = paperMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
