/*
 * Renders one lazy-list item: a full-width button that distils the member's persona profile. A
 * click runs inside runAction with the shared busy and message states. It first obtains a persona
 * through ensurePersona, then sends that persona's id and the notes text to distillPersona. The
 * result is written back into the shared form states, and completion is reported through
 * onPersonaChanged and message.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.PersonaDetail
import com.selbeza.memory.ui.components.LightPrimaryButton

import kotlinx.coroutines.CoroutineScope

internal class GenealogyPersonaDistillItem(
    private val canEdit: Boolean,
    private val scope: CoroutineScope,
    private val persona: MutableState<PersonaDetail?>,
    private val loading: MutableState<Boolean>,
    private val api: GenealogyApiClient,
    private val session: GenealogySession,
    private val member: GenealogyMemberRecord,
    private val personaName: MutableState<String>,
    private val relationshipLabel: MutableState<String>,
    private val personality: MutableState<String>,
    private val speechStyle: MutableState<String>,
    private val lifeSummary: MutableState<String>,
    private val transcript: MutableState<String>,
    private val notes: MutableState<String>,
    private val onPersonaChanged: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
) {
    @Composable operator fun invoke(itemScope: LazyItemScope) {
        // Requires persona to hold a value whenever this item is composed; a null here throws
        // NullPointerException.
        val currentPersona = persona.value!!
        // The label depends on hasDistillation. The button is disabled without edit rights or
        // while busy is true, so a second click cannot start another run.
        LightPrimaryButton(
            text = if (currentPersona.hasDistillation) "重新蒸馏人物档案" else "开始蒸馏人物档案",
            onClick = remember(scope, persona, loading, api, session, member, personaName, relationshipLabel, personality, speechStyle, lifeSummary, transcript, notes, onPersonaChanged) { {
                runAction(scope, busy, message) {
                    // Runs first because the distil call below needs this persona's id.
                    val created = ensurePersona(api, session, member, onPersonaChanged, persona, loading, message, personaName, relationshipLabel, personality, speechStyle, lifeSummary, transcript, notes)
                    val distilled = api.distillPersona(session, member.genealogyId, created.id, notes.value)
                    // Copies the distilled result into the shared form states before
                    // onPersonaChanged notifies the caller.
                    applyPersona(persona, personaName, member, relationshipLabel, personality, speechStyle, lifeSummary, transcript, notes, distilled, true)
                    onPersonaChanged()
                    // A "preview" status means the text model call failed; its error is appended when present.
                    val statusText = if (distilled.distillationStatus == "preview") {
                        "已生成本地预览，文字模型未成功调用${distilled.distillationError.ifBlank { null }?.let { "：$it" }.orEmpty()}"
                    } else "人格蒸馏已完成并保存"
                    // Set last, so this status replaces any message written by earlier steps.
                    message.value = statusText
                }
            } },
            modifier = Modifier.fillMaxWidth(),
            enabled = canEdit && !busy.value,
            icon = Icons.Filled.Psychology,
        )
    }
}
