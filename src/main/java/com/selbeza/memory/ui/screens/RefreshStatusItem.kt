/*
 * Shows a full-width button that reloads the persona by running loadPersona in a coroutine on the
 * caller's scope. The click hands over the API client, session, member, the loading and message
 * states, and every editable persona field state, so loadPersona can update all of them. The
 * button is disabled while busy is true.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.PersonaDetail
import com.selbeza.memory.ui.components.LightOutlinedButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 刷新生成状态按钮：重新加载人物画像。 */
@Composable
internal fun RefreshStatusItem(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    api: GenealogyApiClient,
    session: GenealogySession,
    member: GenealogyMemberRecord,
    persona: MutableState<PersonaDetail?>,
    personaName: MutableState<String>,
    relationshipLabel: MutableState<String>,
    personality: MutableState<String>,
    speechStyle: MutableState<String>,
    lifeSummary: MutableState<String>,
    transcript: MutableState<String>,
    notes: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    // The lambda is remembered against the listed states and services, so the button gets the same
    // onClick across recompositions until one of them changes. Each click launches a separate
    // coroutine on scope, so the load lives as long as that scope, not this composable.
    val onClick: () -> Unit = remember(
        scope, loading, api, session, member, persona, personaName, relationshipLabel,
        personality, speechStyle, lifeSummary, transcript, notes
    ) {
        { scope.launch { loadPersona(loading, api, session, member, message, persona, personaName, relationshipLabel, personality, speechStyle, lifeSummary, transcript, notes) } }
    }
    // The button depends on busy only through enabled; the label and icon never change.
    LightOutlinedButton(
        "刷新生成状态", icon = Icons.Default.Refresh, enabled = !busy.value,
        modifier = Modifier.fillMaxWidth(),
        onClick = onClick
    )
}
