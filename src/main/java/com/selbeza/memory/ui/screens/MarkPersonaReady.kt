/*
 * Marks a member's persona as ready to use. It first obtains the current persona through
 * ensurePersona, passing along every UI state. It then sends a copy with enabled set to true and
 * status set to "ready" through updatePersona. It hands the returned persona to applyPersona and
 * finally calls onPersonaChanged. Nothing here catches exceptions, so a failing suspend call skips
 * every later step.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.MutableState
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.PersonaDetail

internal suspend fun markPersonaReady(
    api: GenealogyApiClient,
    session: GenealogySession,
    member: GenealogyMemberRecord,
    onPersonaChanged: () -> Unit,
    persona: MutableState<PersonaDetail?>,
    loading: MutableState<Boolean>,
    message: MutableState<String>,
    personaName: MutableState<String>,
    relationshipLabel: MutableState<String>,
    personality: MutableState<String>,
    speechStyle: MutableState<String>,
    lifeSummary: MutableState<String>,
    transcript: MutableState<String>,
    notes: MutableState<String>,
) {
    val currentPersona = ensurePersona(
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
        notes = notes,
    )
    // Only the enabled and status fields change here, and the rest of the persona goes to the
    // server as ensurePersona returned it.
    val updated = api.updatePersona(
        session,
        member.genealogyId,
        currentPersona.copy(enabled = true, status = "ready"),
    )
    // The states are refreshed from the server's reply rather than from the local copy, so the UI
    // shows what was actually stored.
    applyPersona(
        persona,
        personaName,
        member,
        relationshipLabel,
        personality,
        speechStyle,
        lifeSummary,
        transcript,
        notes,
        updated,
    )
    // This runs only after the update and the refresh have both completed.
    onPersonaChanged()
}
