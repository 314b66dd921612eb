/*
 * Hands a caller's genealogy refresh straight to refreshGenealogies, with no checks, state reads
 * or writes of its own. Each of the 27 parameters is passed through in its declared order. The 26
 * MutableState holders are object references, so the callee updates the very state objects the
 * caller owns, and the caller sees those writes directly. The function returns Unit, and any
 * exception thrown by the forwarded call reaches the caller unchanged because nothing here catches
 * it.
 */
package com.selbeza.memory.ui

import androidx.compose.runtime.MutableState
import com.selbeza.memory.data.ChatMessage
import com.selbeza.memory.data.GenealogySessionStore
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyChatSessions
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.GenealogySummary
import com.selbeza.memory.domain.ServerModelStatus

/**
 * Declares the same parameters as refreshGenealogiesOnSessionStart and forwards them unchanged.
 * Callers must already run in a coroutine. The snapshot activeSession and the live session holder
 * may disagree if session changes while the call is suspended.
 */
internal suspend fun refreshGenealogiesOnRequest(
    apiClient: GenealogyApiClient,
    activeSession: GenealogySession?,
    genealogiesLoading: MutableState<Boolean>,
    genealogiesMessage: MutableState<String?>,
    genealogies: MutableState<List<GenealogySummary>>,
    sessionStore: GenealogySessionStore,
    chatSessions: GenealogyChatSessions,
    session: MutableState<GenealogySession?>,
    members: MutableState<List<MemoriamPerson>>,
    genealogyMembers: MutableState<List<GenealogyMemberRecord>>,
    genealogyMembersGenealogyId: MutableState<String?>,
    genealogyMembersRootId: MutableState<String?>,
    genealogyMembersMessage: MutableState<String?>,
    sidebarMembers: MutableState<Map<String, List<GenealogyMemberRecord>>>,
    sidebarMemberErrors: MutableState<Map<String, String>>,
    sidebarLoadingGenealogyId: MutableState<String?>,
    expandedSidebarGenealogyId: MutableState<String?>,
    selectedSidebarMember: MutableState<GenealogyMemberRecord?>,
    selectedSidebarPersonId: MutableState<String?>,
    sidebarVisible: MutableState<Boolean>,
    createGenealogyReturnsToMemorial: MutableState<Boolean>,
    chatHistory: MutableState<Map<String, List<ChatMessage>>>,
    memberActionTarget: MutableState<MemberActionTarget?>,
    modelStatus: MutableState<ServerModelStatus?>,
    route: MutableState<AppRoute>,
    selectedTab: MutableState<Tab>,
    authNotice: MutableState<String?>
) {
    // The arguments are positional, so their order must match refreshGenealogies exactly. Type
    // checks catch only some slips: eight parameters share MutableState<String?>
    // (genealogiesMessage through authNotice) and three share MutableState<Boolean>. Swapping two
    // of those, such as sidebarLoadingGenealogyId and expandedSidebarGenealogyId, still compiles,
    // but the refresh would then write into the wrong state. When a parameter is added, it has to
    // go into the same position here and in the callee.
    refreshGenealogies(
        apiClient,
        activeSession,
        genealogiesLoading,
        genealogiesMessage,
        genealogies,
        sessionStore,
        chatSessions,
        session,
        members,
        genealogyMembers,
        genealogyMembersGenealogyId,
        genealogyMembersRootId,
        genealogyMembersMessage,
        sidebarMembers,
        sidebarMemberErrors,
        sidebarLoadingGenealogyId,
        expandedSidebarGenealogyId,
        selectedSidebarMember,
        selectedSidebarPersonId,
        sidebarVisible,
        createGenealogyReturnsToMemorial,
        chatHistory,
        memberActionTarget,
        modelStatus,
        route,
        selectedTab,
        authNotice
    )
}
