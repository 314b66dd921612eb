/*
 * Forwards a member refresh at session start to refreshMembers, adding no logic of its own. The
 * wrapper passes the gateway, the active session, the store, the chat sessions and the UI state
 * holders through unchanged and in the same order. The holders are shared by reference, so any
 * updates refreshMembers makes reach the composables that read them. The function is suspend and
 * needs a coroutine scope to run.
 */
package com.selbeza.memory.ui

import androidx.compose.runtime.MutableState

import com.selbeza.memory.data.ChatMessage
import com.selbeza.memory.data.GenealogySessionStore
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.GenealogyChatSessions
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.GenealogySummary
import com.selbeza.memory.domain.ServerGenealogyGateway
import com.selbeza.memory.domain.ServerModelStatus

/**
 * The signature matches refreshMembersAfterChange exactly. A parameter added here also has to be
 * added to that function and to refreshMembers, or the two call paths will drift apart.
 */
internal suspend fun refreshMembersOnSessionStart(
    gateway: ServerGenealogyGateway,
    activeSession: GenealogySession,
    membersLoading: MutableState<Boolean>,
    genealogyMessage: MutableState<String?>,
    members: MutableState<List<MemoriamPerson>>,
    sessionStore: GenealogySessionStore,
    chatSessions: GenealogyChatSessions,
    session: MutableState<GenealogySession?>,
    genealogies: MutableState<List<GenealogySummary>>,
    genealogyMembers: MutableState<List<GenealogyMemberRecord>>,
    genealogyMembersGenealogyId: MutableState<String?>,
    genealogyMembersRootId: MutableState<String?>,
    genealogiesMessage: MutableState<String?>,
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
    // The arguments are positional and must line up with the parameters of refreshMembers. Holders
    // of the same type, such as the several MutableState<String?> values, can be swapped by
    // mistake without a compile error.
    refreshMembers(
    gateway,
    activeSession,
    membersLoading,
    genealogyMessage,
    members,
    sessionStore,
    chatSessions,
    session,
    genealogies,
    genealogyMembers,
    genealogyMembersGenealogyId,
    genealogyMembersRootId,
    genealogiesMessage,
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
    authNotice,
    )
}
