/*
 * Builds a CallConversationState for one person and session and keeps it across recompositions,
 * disposing it when it leaves composition.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession

@Composable
fun rememberCallConversation(
    person: MemoriamPerson,
    session: GenealogySession,
    api: GenealogyApiClient,
    onChatId: (String) -> Unit,
    onTurn: (String, String) -> Unit,
): CallConversationState {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed only on person.id and session.token, so a later api, chatId or callback passed in is
    // not seen until one of these keys changes and a new state is built.
    val state = remember(person.id, session.token) {
        CallConversationState(
            context = context,
            scope = scope,
            person = person,
            session = session,
            api = api,
            initialChatId = person.chatId,
            onChatId = onChatId,
            onTurn = onTurn,
        )
    }
    // Keyed on the state itself, so the old state is disposed when the keys produce a new one, and
    // also when the composable leaves composition.
    DisposableEffect(state) {
        onDispose { state.dispose() }
    }
    return state
}
