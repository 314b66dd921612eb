/*
 * Shows the button that starts digital-human generation for a member's persona and runs the
 * request on click. The click goes through runAction with the shared busy and message states.
 * Inside it, ensurePersona supplies the persona and the portrait check gates the request. Then
 * api.generateDigitalHuman sends the prompt, applyPersona copies the returned profile into the
 * form states, and onPersonaChanged notifies the caller. persona.value is read with !!, so this
 * item must only be placed where a persona is already loaded.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.MemorialCapabilities
import com.selbeza.memory.domain.PersonaDetail
import com.selbeza.memory.ui.components.LightPrimaryButton
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.GenerateDigitalHumanButton(
    canEdit: Boolean,
    scope: CoroutineScope,
    persona: MutableState<PersonaDetail?>,
    loading: MutableState<Boolean>,
    api: GenealogyApiClient,
    session: GenealogySession,
    member: GenealogyMemberRecord,
    personaName: MutableState<String>,
    relationshipLabel: MutableState<String>,
    personality: MutableState<String>,
    speechStyle: MutableState<String>,
    lifeSummary: MutableState<String>,
    transcript: MutableState<String>,
    notes: MutableState<String>,
    onPersonaChanged: () -> Unit,
    digitalPrompt: MutableState<String>,
    busy: MutableState<Boolean>,
    capabilities: MutableState<MemorialCapabilities?>,
    message: MutableState<String>,
) {
    // "generating" and "ready" get their own labels. Any other status, including an empty string
    // or "failed", falls through to the first-time label.
    val buttonText = when (persona.value!!.digitalHumanStatus) {
        "generating" -> "数字人生成中…"
        "ready" -> "重新生成数字人"
        else -> "用照片生成数字人"
    }
    // Unknown capabilities (null) still allow generation; only an explicit "not configured" blocks it.
    val enabled = canEdit &&
        !busy.value &&
        persona.value!!.digitalHumanStatus != "generating" &&
        capabilities.value?.digitalHumanConfigured != false
    // enabled is recomputed on each recomposition from canEdit, busy, the persona status and
    // capabilities. The button is off while busy is true or a generation is already running.
    LightPrimaryButton(
        text = buttonText,
        onClick = {
            runAction(
                scope = scope,
                busy = busy,
                message = message,
                successText = "数字人生成任务已开始，请稍后刷新"
            ) {
                // The persona used for the request comes from ensurePersona, which receives the
                // loading flag and every form state, rather than from persona.value directly.
                val person = ensurePersona(
                    api = api,
                    session = session,
                    member = member,
                    onPersonaChanged = onPersonaChanged,
                    persona = persona,
                    loading = loading,
                    message = message,
                    personaName = personaName,
                    relationshipLabel = relationshipLabel,
                    personality = personality,
                    speechStyle = speechStyle,
                    lifeSummary = lifeSummary,
                    transcript = transcript,
                    notes = notes
                )
                // check throws IllegalStateException with this text when the persona has no
                // portrait. That ends the block before any generation call.
                check(person.hasPortrait) { "请先在“缅怀资料”上传人物照片" }
                // The request carries the member's genealogyId, the id of the persona returned by
                // ensurePersona and the prompt exactly as typed, which may be empty.
                val profile = api.generateDigitalHuman(session, member.genealogyId, person.id, digitalPrompt.value)
                // The returned profile replaces the persona state and refreshes the form fields,
                // so the status-driven label and enabled flag above update on the next
                // recomposition.
                applyPersona(
                    profile = profile,
                    persona = persona,
                    personaName = personaName,
                    member = member,
                    relationshipLabel = relationshipLabel,
                    personality = personality,
                    speechStyle = speechStyle,
                    lifeSummary = lifeSummary,
                    transcript = transcript,
                    notes = notes
                )
                // This runs only after the request and applyPersona succeed, because any earlier
                // throw skips it.
                onPersonaChanged()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        icon = Icons.Default.VideoFile,
        enabled = enabled
    )
}
