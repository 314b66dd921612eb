/*
 * Bundles everything needed to reload a member's persona into one object that a screen can hold
 * and call later. The constructor captures the API client, session and member record, plus shared
 * Compose state holders for the loading flag, message, persona and each text field. Invoking it
 * hands all of them to loadPersona. Because the holders are shared references, any value
 * loadPersona sets on them reaches every composable reading that state.
 */
package com.selbeza.memory.ui.screens

import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.PersonaDetail

// Reloads the member's persona into the screen state, using the default for the last loadPersona parameter.
private class LoadPersonaAction(
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val api: GenealogyApiClient,
    private val session: GenealogySession,
    private val member: GenealogyMemberRecord,
    private val message: androidx.compose.runtime.MutableState<String?>,
    private val persona: androidx.compose.runtime.MutableState<PersonaDetail?>,
    private val personaName: androidx.compose.runtime.MutableState<String>,
    private val relationshipLabel: androidx.compose.runtime.MutableState<String>,
    private val personality: androidx.compose.runtime.MutableState<String>,
    private val speechStyle: androidx.compose.runtime.MutableState<String>,
    private val lifeSummary: androidx.compose.runtime.MutableState<String>,
    private val transcript: androidx.compose.runtime.MutableState<String>,
    private val notes: androidx.compose.runtime.MutableState<String>
) {
    /**
     * Callers must be inside a coroutine, since invoke suspends.
     */
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Arguments go by position, and seven holders share the type MutableState<String>.
        // Swapping two of them still compiles but fills the wrong fields.
        loadPersona(
            loading,
            api,
            session,
            member,
            message,
            persona,
            personaName,
            relationshipLabel,
            personality,
            speechStyle,
            lifeSummary,
            transcript,
            notes
        )
    }
}
