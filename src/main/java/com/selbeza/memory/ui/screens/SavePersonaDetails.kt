/*
 * Saves the edited persona fields for a member. It gets the current persona through ensurePersona,
 * which receives all the UI states. It then sends a copy carrying the trimmed text of five edit
 * fields through updatePersona. The server's returned persona goes to applyPersona, and
 * onPersonaChanged is called last. The transcript and notes states are passed on to those two
 * helpers but are not copied into the update. An exception from either suspend call stops the
 * sequence.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.MutableState
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.PersonaDetail

internal suspend fun savePersonaDetails(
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
    // The fields are trimmed before sending. A blank or all-space name falls back to the member's
    // name: "  " becomes member.name, while " Ann " becomes "Ann". The other fields may be sent as
    // empty strings.
    val updated = api.updatePersona(
        session,
        member.genealogyId,
        currentPersona.copy(
            personaName = personaName.value.trim().ifBlank { member.name },
            relationshipLabel = relationshipLabel.value.trim(),
            personality = personality.value.trim(),
            speechStyle = speechStyle.value.trim(),
            lifeSummary = lifeSummary.value.trim(),
        ),
    )
    // The form states are refreshed from the persona the server returned, not from the values just
    // typed.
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
    // The change callback runs only after a successful update and refresh.
    onPersonaChanged()
}
