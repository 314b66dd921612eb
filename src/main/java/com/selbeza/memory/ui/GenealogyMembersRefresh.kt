/*
 * Reloads the members of the genealogy shown on the current members screen. It takes the genealogy
 * id from the given route value and passes it, along with every shared UI state holder, to
 * refreshGenealogyMembers, which does the reloading. Apart from extracting the id, this function
 * reads and writes no state itself.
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
 * current is a route value supplied by the caller and is separate from the route holder; only its
 * genealogyId is used.
 */
internal suspend fun genealogyMembersRefresh(
    current: AppRoute,
    apiClient: GenealogyApiClient,
    activeSession: GenealogySession,
    genealogyMembersGenealogyId: MutableState<String?>,
    genealogyMembersLoading: MutableState<Boolean>,
    genealogyMembersMessage: MutableState<String?>,
    genealogyMembers: MutableState<List<GenealogyMemberRecord>>,
    genealogyMembersRootId: MutableState<String?>,
    sessionStore: GenealogySessionStore,
    chatSessions: GenealogyChatSessions,
    session: MutableState<GenealogySession?>,
    members: MutableState<List<MemoriamPerson>>,
    genealogies: MutableState<List<GenealogySummary>>,
    genealogiesMessage: MutableState<String?>,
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
    // current must be an AppRoute.GenealogyMembers; for any other route this unchecked cast throws
    // ClassCastException rather than skipping the refresh.
    val genealogyId = (current as AppRoute.GenealogyMembers).genealogyId
    // Named arguments keep each MutableState bound to the matching parameter even though many
    // share a type, such as the several MutableState<String?> holders. The id comes from current
    // rather than route.value, so if the route has changed since current was captured, the refresh
    // still targets the earlier genealogy.
    refreshGenealogyMembers(
        genealogyId = genealogyId,
        apiClient = apiClient,
        activeSession = activeSession,
        genealogyMembersGenealogyId = genealogyMembersGenealogyId,
        genealogyMembersLoading = genealogyMembersLoading,
        genealogyMembersMessage = genealogyMembersMessage,
        genealogyMembers = genealogyMembers,
        genealogyMembersRootId = genealogyMembersRootId,
        sessionStore = sessionStore,
        chatSessions = chatSessions,
        session = session,
        members = members,
        genealogies = genealogies,
        genealogiesMessage = genealogiesMessage,
        sidebarMembers = sidebarMembers,
        sidebarMemberErrors = sidebarMemberErrors,
        sidebarLoadingGenealogyId = sidebarLoadingGenealogyId,
        expandedSidebarGenealogyId = expandedSidebarGenealogyId,
        selectedSidebarMember = selectedSidebarMember,
        selectedSidebarPersonId = selectedSidebarPersonId,
        sidebarVisible = sidebarVisible,
        createGenealogyReturnsToMemorial = createGenealogyReturnsToMemorial,
        chatHistory = chatHistory,
        memberActionTarget = memberActionTarget,
        modelStatus = modelStatus,
        route = route,
        selectedTab = selectedTab,
        authNotice = authNotice
    )
}
