/*
 * Runs after a genealogy has been created. It first reloads the genealogy list, then picks a
 * destination using the createGenealogyReturnsToMemorial flag. When the flag is set, it selects
 * the memorial tab, expands the new genealogy in the sidebar and loads that genealogy's sidebar
 * members; otherwise it opens the new genealogy's members route. All UI state arrives as
 * MutableState holders that the helpers read and write directly. The flag is cleared at the end,
 * so it affects only one creation.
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
 * genealogyId is the newly created genealogy, and activeSession is passed unchanged to both helper
 * calls.
 */
internal suspend fun genealogyCreatedNavigation(
    genealogyId: String,
    apiClient: GenealogyApiClient,
    activeSession: GenealogySession,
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
    // This suspend call finishes before any navigation state below is changed. Its arguments are
    // positional, and several share a type such as MutableState<String?>, so reordering them would
    // still compile but would wire up the wrong state.
    refreshGenealogies(
        apiClient, activeSession, genealogiesLoading, genealogiesMessage, genealogies, sessionStore,
        chatSessions, session, members, genealogyMembers, genealogyMembersGenealogyId, genealogyMembersRootId,
        genealogyMembersMessage, sidebarMembers, sidebarMemberErrors, sidebarLoadingGenealogyId,
        expandedSidebarGenealogyId, selectedSidebarMember, selectedSidebarPersonId, sidebarVisible,
        createGenealogyReturnsToMemorial, chatHistory, memberActionTarget, modelStatus, route, selectedTab,
        authNotice
    )
    if (createGenealogyReturnsToMemorial.value) {
        // Back on the memorial tab, expand the new genealogy in the sidebar
        selectedTab.value = Tab.MEMORIAL
        // This is set before loadSidebarMembers runs, and that call receives the same holder.
        expandedSidebarGenealogyId.value = genealogyId
        route.value = AppRoute.Tabs
        loadSidebarMembers(
            apiClient, activeSession, sidebarMembers, sidebarLoadingGenealogyId, sidebarMemberErrors,
            sessionStore, chatSessions, session, members, genealogies, genealogyMembers,
            genealogyMembersGenealogyId, genealogyMembersRootId, genealogiesMessage, genealogyMembersMessage,
            expandedSidebarGenealogyId, selectedSidebarMember, selectedSidebarPersonId, sidebarVisible,
            createGenealogyReturnsToMemorial, chatHistory, memberActionTarget, modelStatus, route, selectedTab,
            authNotice, genealogyId, true
        )
    } else {
        // Without the flag, the new genealogy's member screen opens directly and no sidebar load
        // is started here.
        route.value = AppRoute.GenealogyMembers(genealogyId)
    }
    // The flag is reset on both paths, so a later creation goes to the members route unless the
    // flag is set again.
    createGenealogyReturnsToMemorial.value = false
}
