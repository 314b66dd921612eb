/*
 * Renders a full-width button that, when tapped, hands runAction the success text and a block
 * calling ensurePersona with the API client, session, member and form states. The class only holds
 * references to state owned by its caller. The button's label and enabled flag therefore follow
 * busy on every recomposition, and ensurePersona works on the same persona, loading, message and
 * field states the screen reads.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.PersonaDetail
import com.selbeza.memory.ui.components.LightPrimaryButton
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState parameters are references shared with the caller, not copies, so writes made
 * through them are seen by the rest of the screen.
 */
internal class PersonaActionItem(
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
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // While busy is true the button is disabled and shows the in-progress label, so a second
        // tap cannot start another run until busy is false again.
        LightPrimaryButton(
            text = if (busy.value) "正在建立…" else "建立缅怀资料",
            leadingIcon = Icons.Default.CheckCircle,
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                runAction(scope, busy, message, "缅怀资料已建立") {
                    // The arguments must stay in ensurePersona's parameter order, because several
                    // of them share the MutableState<String> type and a swap would still compile.
                    ensurePersona(
                        api, session, member, onPersonaChanged, persona, loading, message, personaName,
                        relationshipLabel, personality, speechStyle, lifeSummary, transcript, notes,
                    )
                }
            },
        )
    }
}
