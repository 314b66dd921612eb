/*
 * Holds all of the app's UI state in remembered MutableState holders and picks one screen from the
 * current route value. LaunchedEffect blocks keyed on the session and the route start the loads.
 * The top-level loaders below each set a loading flag, call the server and write the result back
 * into the holders they are given. A 401 in any of them calls signOut, which empties those holders
 * and sets session to null, so the root recomposes into the login screen. Navigation is a manual
 * stack: navigate pushes the current route, goBack pops it, and reaching Tabs empties the stack.
 */
package com.selbeza.memory.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.selbeza.memory.DeepLinkRequest
import com.selbeza.memory.data.ChatMessage
import com.selbeza.memory.data.ChatRole
import com.selbeza.memory.data.DemoData
import com.selbeza.memory.data.GenealogySessionStore
import com.selbeza.memory.data.LlmConfigStore
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.CallMode
import com.selbeza.memory.domain.GatewayResult
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyApiException
import com.selbeza.memory.domain.GenealogyChatSessions
import com.selbeza.memory.domain.GenealogyConversationEngine
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.GenealogySummary
import com.selbeza.memory.domain.LlmSettings
import com.selbeza.memory.domain.LocalDemoAvatarProvider
import com.selbeza.memory.domain.LocalDemoPersonalityDistiller
import com.selbeza.memory.domain.LocalDemoVoiceCloneProvider
import com.selbeza.memory.domain.OpenAiCompatibleClient
import com.selbeza.memory.domain.ServerChatSession
import com.selbeza.memory.domain.ServerGenealogyGateway
import com.selbeza.memory.domain.ServerModelStatus
import com.selbeza.memory.domain.loginSession
import com.selbeza.memory.ui.components.LightScreenHeader
import com.selbeza.memory.ui.screens.ArchiveScreen
import com.selbeza.memory.ui.screens.CallScreen
import com.selbeza.memory.ui.screens.ChatScreen
import com.selbeza.memory.ui.screens.CreateGenealogyScreen
import com.selbeza.memory.ui.screens.CreateScreen
import com.selbeza.memory.ui.screens.GenealogyListScreen
import com.selbeza.memory.ui.screens.GenealogyMemberEditScreen
import com.selbeza.memory.ui.screens.GenealogyMemberProfileScreen
import com.selbeza.memory.ui.screens.GenealogyMembersScreen
import com.selbeza.memory.ui.screens.GenealogyPersonaScreen
import com.selbeza.memory.ui.screens.HomeScreen
import com.selbeza.memory.ui.screens.DistillationScreen
import com.selbeza.memory.ui.screens.GenerationScreen
import com.selbeza.memory.ui.screens.LlmSettingsScreen
import com.selbeza.memory.ui.screens.LoginScreen
import com.selbeza.memory.ui.screens.MediaModelSettingsScreen
import com.selbeza.memory.ui.screens.MemorialSplitScreen
import com.selbeza.memory.ui.screens.PersonEditScreen
import com.selbeza.memory.ui.screens.PersonaStudioScreen
import com.selbeza.memory.ui.screens.ProfileScreen
import com.selbeza.memory.ui.screens.RelationshipConfirmScreen
import com.selbeza.memory.ui.screens.SettingsScreen
import com.selbeza.memory.ui.theme.paper
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperLine
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft
import com.selbeza.memory.ui.theme.referenceCoral
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This is the only colour scheme. The MaterialTheme below always applies it, so every screen uses
 * these paper colours whatever the system theme is; error states draw in the coral tone.
 */
private val AppColors = lightColorScheme(
    primary = referenceBlue,
    onPrimary = paperSurface,
    primaryContainer = referenceBlueSoft,
    onPrimaryContainer = referenceBlue,
    secondary = paperMuted,
    background = paper,
    onBackground = paperInk,
    surface = paperSurface,
    onSurface = paperInk,
    surfaceVariant = paper,
    onSurfaceVariant = paperMuted,
    outline = paperLine,
    error = referenceCoral,
)

/**
 * This is the notice every 401 path hands to signOut: refreshModelStatus, refreshGenealogies,
 * refreshMembers, loadSidebarMembers and refreshGenealogyMembers. It ends up in authNotice and is
 * passed to the login screen.
 */
private const val EXPIRED_NOTICE = "家谱登录已过期，请重新登录。"

/**
 * The app's root: it holds the app's state and shows the screen of the current route. Without a
 * session it shows the login screen; a deep link opens its member once a session exists.
 */
@Composable
internal fun SelbeZaApp(deepLink: DeepLinkRequest? = null) {
    // Feeds the stores' constructors, the gateway's cacheDir, the package lookup in the update
    // check, and the call-media folder deleted on logout.
    val context = LocalContext.current
    // Coroutines launched from callbacks and from refreshModelStatus run in this scope. They
    // outlive a single LaunchedEffect but are cancelled when SelbeZaApp leaves the composition.
    val scope = rememberCoroutineScope()
    // None of these remember blocks has a key, so each object is built once per composition and
    // every lambda below shares the same instance.
    val apiClient = remember { GenealogyApiClient() }
    // The gateway wraps the same apiClient, so gateway calls and direct apiClient calls talk to
    // the same client object.
    val gateway = remember { ServerGenealogyGateway(apiClient, context.cacheDir) }
    // The stored session is read once, below, as the initial value of session. Login saves into it
    // and signOut clears it.
    val sessionStore = remember { GenealogySessionStore(context) }
    val llmConfigStore = remember { LlmConfigStore(context) }
    // One shared registry of server chats per genealogy and member. rememberChat, openMemorial,
    // the relationship confirmation and every conversation engine read or write the same instance,
    // and signOut clears it.
    val chatSessions = remember { GenealogyChatSessions() }
    // This is used only by the model settings screen to test a provider and to list its models.
    val openAiClient = remember { OpenAiCompatibleClient() }
    // These local demo providers serve only the local person screens: persona studio and
    // distillation.
    val avatarProvider = remember { LocalDemoAvatarProvider() }
    val voiceProvider = remember { LocalDemoVoiceCloneProvider() }
    val distiller = remember { LocalDemoPersonalityDistiller() }

    // sessionStore.load() runs only on the first composition. A stored session skips the login
    // screen and immediately starts the session LaunchedEffect below.
    val session = remember { mutableStateOf<GenealogySession?>(sessionStore.load()) }
    // route is the screen shown now and backStack holds the routes to return to. They stay
    // consistent only through navigate, goBack and the Tabs effect that clears the stack.
    val route = remember { mutableStateOf<AppRoute>(AppRoute.Tabs) }
    val backStack = remember { mutableStateListOf<AppRoute>() }
    val selectedTab = remember { mutableStateOf(Tab.HOME) }
    // The account's genealogies, a loading flag and an error text. All three are written by
    // refreshGenealogies and read by the home and memorial tabs.
    val genealogies = remember { mutableStateOf<List<GenealogySummary>>(emptyList()) }
    val genealogiesLoading = remember { mutableStateOf(false) }
    val genealogiesMessage = remember { mutableStateOf<String?>(null) }
    // These are the server memorial members, converted by the gateway into persons. personOf
    // searches only this list, and its entries carry genealogyId and memberId.
    val members = remember { mutableStateOf<List<MemoriamPerson>>(emptyList()) }
    val membersLoading = remember { mutableStateOf(false) }
    val genealogyMessage = remember { mutableStateOf<String?>(null) }
    // Starts from DemoData.members. The local archive screen lists it, and a finished generation
    // appends to it.
    val localMembers = remember { mutableStateOf(DemoData.members) }
    // Members opened through a link stay reachable even when they are not in the memorial list.
    val linkedMembers = remember { mutableStateOf<List<MemoriamPerson>>(emptyList()) }
    // This list belongs to the genealogy in genealogyMembersGenealogyId. The members page shows it
    // only while the two ids agree, so a list left over from another genealogy stays hidden.
    val genealogyMembers = remember { mutableStateOf<List<GenealogyMemberRecord>>(emptyList()) }
    // Only the loadGenealogyMembers path receives this flag; the members page shows it as its
    // loading state.
    val genealogyMembersLoading = remember { mutableStateOf(false) }
    val genealogyMembersGenealogyId = remember { mutableStateOf<String?>(null) }
    // The root member id of the list above. A switch to another genealogy resets it to null.
    val genealogyMembersRootId = remember { mutableStateOf<String?>(null) }
    val genealogyMembersMessage = remember { mutableStateOf<String?>(null) }
    // Keyed by genealogy id. A key being present, even one that maps to an empty list, counts as
    // loaded for loadSidebarMembers. Failures go into the separate error map under the same key.
    val sidebarMembers = remember { mutableStateOf<Map<String, List<GenealogyMemberRecord>>>(emptyMap()) }
    val sidebarMemberErrors = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Holds only one genealogy id at a time, so it marks the most recently started sidebar load,
    // not every running one.
    val sidebarLoadingGenealogyId = remember { mutableStateOf<String?>(null) }
    val expandedSidebarGenealogyId = remember { mutableStateOf<String?>(null) }
    // The sidebar record the user picked, plus the id of the matching memorial person. That id is
    // null when the member has no memorial entry in members.
    val selectedSidebarMember = remember { mutableStateOf<GenealogyMemberRecord?>(null) }
    val selectedSidebarPersonId = remember { mutableStateOf<String?>(null) }
    // Defaults to shown and signOut restores it to true, so a new login always starts with the
    // sidebar open.
    val sidebarVisible = remember { mutableStateOf(true) }
    // Records whether genealogy creation started from the memorial tab (true) or the home tab
    // (false). The value is passed to genealogyCreatedNavigation after a genealogy is created.
    val createGenealogyReturnsToMemorial = remember { mutableStateOf(false) }
    // Keyed by person id, not by genealogy and member. Text chat and call turns for one person
    // append to the same list.
    val chatHistory = remember { mutableStateOf<Map<String, List<ChatMessage>>>(emptyMap()) }
    // openMemorial sets this before navigating, and a confirmed relationship clears it.
    val memberActionTarget = remember { mutableStateOf<MemberActionTarget?>(null) }
    // Null means the built-in model's status is not known yet. The model settings screen gets that
    // fact separately as builtInStatusKnown.
    val modelStatus = remember { mutableStateOf<ServerModelStatus?>(null) }
    val authNotice = remember { mutableStateOf<String?>(null) }
    // Holds defaults until the session effect loads the signed-in user's saved settings. Saving on
    // the model settings screen replaces it and so rebuilds the conversation engine.
    val llmSettings = remember { mutableStateOf(LlmSettings()) }
    val checkingModel = remember { mutableStateOf(false) }
    val checkingUpdate = remember { mutableStateOf(false) }
    val updateMessage = remember { mutableStateOf<String?>(null) }
    // When not null, this is shown in the alert dialog at the end of the layout; dismissing the
    // dialog clears it.
    val linkMessage = remember { mutableStateOf<String?>(null) }
    // Holds the eventId of the last deep link acted on, so the same request is not fetched or
    // opened again when the link effect reruns.
    val handledLinkEvent = remember { mutableStateOf<Long?>(null) }

    // This is a snapshot taken on each recomposition. Callbacks built in this pass capture this
    // value, while the loaders also get the live session holder so they can clear it.
    val activeSession = session.value
    // The order matters for personById, which takes the first match. Server members win over
    // linked ones, which win over local ones. For example, if id "x" is in both members and
    // localMembers, the server copy is returned.
    val people = members.value + linkedMembers.value + localMembers.value
    fun personById(id: String): MemoriamPerson? = people.firstOrNull { it.id == id }
    // Looks only at server memorial members. It returns null for a genealogy member who has no
    // memorial entry or whose list has not loaded yet.
    fun personOf(genealogyId: String, memberId: String): MemoriamPerson? =
        members.value.firstOrNull { it.genealogyId == genealogyId && it.memberId == memberId }

    // Pushes the route being left, then switches. For example, from Tabs, opening
    // GenealogyMembers("g1") and then a member profile leaves the stack as [Tabs,
    // GenealogyMembers("g1")].
    fun navigate(target: AppRoute) {
        backStack.add(route.value)
        route.value = target
    }

    // Pops the last route. An empty stack falls back to Tabs, so back always lands on a defined
    // screen.
    fun goBack() {
        route.value = backStack.removeLastOrNull() ?: AppRoute.Tabs
    }

    // Takes a nullable session because the session effect passes its value directly. The loader
    // gets the live session holder too, so a 401 during the load can sign the user out.
    suspend fun loadGenealogies(current: GenealogySession?) = refreshGenealogiesOnSessionStart(
        apiClient, current, genealogiesLoading, genealogiesMessage, genealogies, sessionStore, chatSessions,
        session, members, genealogyMembers, genealogyMembersGenealogyId, genealogyMembersRootId,
        genealogyMembersMessage, sidebarMembers, sidebarMemberErrors, sidebarLoadingGenealogyId,
        expandedSidebarGenealogyId, selectedSidebarMember, selectedSidebarPersonId, sidebarVisible,
        createGenealogyReturnsToMemorial, chatHistory, memberActionTarget, modelStatus, route, selectedTab,
        authNotice
    )

    // This forwards the same holders as loadGenealogies through the other wrapper, but needs a
    // non-null session. It is used by refresh buttons and after a restore.
    suspend fun reloadGenealogies(current: GenealogySession) = refreshGenealogiesOnRequest(
        apiClient, current, genealogiesLoading, genealogiesMessage, genealogies, sessionStore, chatSessions,
        session, members, genealogyMembers, genealogyMembersGenealogyId, genealogyMembersRootId,
        genealogyMembersMessage, sidebarMembers, sidebarMemberErrors, sidebarLoadingGenealogyId,
        expandedSidebarGenealogyId, selectedSidebarMember, selectedSidebarPersonId, sidebarVisible,
        createGenealogyReturnsToMemorial, chatHistory, memberActionTarget, modelStatus, route, selectedTab,
        authNotice
    )

    // Both this and reloadMembers end in refreshMembers with identical arguments. loadMembers runs
    // when a session starts; reloadMembers runs after a persona change or a relationship
    // confirmation.
    suspend fun loadMembers(current: GenealogySession) = refreshMembersOnSessionStart(
        gateway, current, membersLoading, genealogyMessage, members, sessionStore, chatSessions, session,
        genealogies, genealogyMembers, genealogyMembersGenealogyId, genealogyMembersRootId, genealogiesMessage,
        genealogyMembersMessage, sidebarMembers, sidebarMemberErrors, sidebarLoadingGenealogyId,
        expandedSidebarGenealogyId, selectedSidebarMember, selectedSidebarPersonId, sidebarVisible,
        createGenealogyReturnsToMemorial, chatHistory, memberActionTarget, modelStatus, route, selectedTab,
        authNotice
    )

    suspend fun reloadMembers(current: GenealogySession) = refreshMembersAfterChange(
        gateway, current, membersLoading, genealogyMessage, members, sessionStore, chatSessions, session,
        genealogies, genealogyMembers, genealogyMembersGenealogyId, genealogyMembersRootId, genealogiesMessage,
        genealogyMembersMessage, sidebarMembers, sidebarMemberErrors, sidebarLoadingGenealogyId,
        expandedSidebarGenealogyId, selectedSidebarMember, selectedSidebarPersonId, sidebarVisible,
        createGenealogyReturnsToMemorial, chatHistory, memberActionTarget, modelStatus, route, selectedTab,
        authNotice
    )

    // With force false, a genealogy whose key is already in sidebarMembers is skipped. Retry
    // passes true to fetch it again.
    suspend fun loadSidebar(current: GenealogySession, genealogyId: String, force: Boolean) = loadSidebarMembers(
        apiClient, current, sidebarMembers, sidebarLoadingGenealogyId, sidebarMemberErrors, sessionStore,
        chatSessions, session, members, genealogies, genealogyMembers, genealogyMembersGenealogyId,
        genealogyMembersRootId, genealogiesMessage, genealogyMembersMessage, expandedSidebarGenealogyId,
        selectedSidebarMember, selectedSidebarPersonId, sidebarVisible, createGenealogyReturnsToMemorial,
        chatHistory, memberActionTarget, modelStatus, route, selectedTab, authNotice, genealogyId, force
    )

    // Passes the members route as the first argument. This is the only path that receives
    // genealogyMembersLoading. It is used by the members page refresh, by the route effect and
    // after a member edit is saved.
    suspend fun loadGenealogyMembers(current: GenealogySession, target: AppRoute.GenealogyMembers) =
        genealogyMembersRefresh(
            target, apiClient, current, genealogyMembersGenealogyId, genealogyMembersLoading,
            genealogyMembersMessage, genealogyMembers, genealogyMembersRootId, sessionStore, chatSessions, session,
            members, genealogies, genealogiesMessage, sidebarMembers, sidebarMemberErrors,
            sidebarLoadingGenealogyId, expandedSidebarGenealogyId, selectedSidebarMember, selectedSidebarPersonId,
            sidebarVisible, createGenealogyReturnsToMemorial, chatHistory, memberActionTarget, modelStatus, route,
            selectedTab, authNotice
        )

    // Receives the new genealogy id and the genealogy list holders, including
    // createGenealogyReturnsToMemorial. It runs in scope from the create screen's onCreated
    // callback.
    suspend fun afterGenealogyCreated(current: GenealogySession, genealogyId: String) = genealogyCreatedNavigation(
        genealogyId, apiClient, current, genealogiesLoading, genealogiesMessage, genealogies, sessionStore,
        chatSessions, session, members, genealogyMembers, genealogyMembersGenealogyId, genealogyMembersRootId,
        genealogyMembersMessage, sidebarMembers, sidebarMemberErrors, sidebarLoadingGenealogyId,
        expandedSidebarGenealogyId, selectedSidebarMember, selectedSidebarPersonId, sidebarVisible,
        createGenealogyReturnsToMemorial, chatHistory, memberActionTarget, modelStatus, route, selectedTab,
        authNotice
    )

    // signOut is not given the back stack, so it is cleared here. Otherwise goBack after the next
    // login could return to screens from the old account.
    fun logOut(notice: String?) {
        signOut(
            sessionStore, chatSessions, session, members, genealogies, genealogiesMessage, genealogyMembers,
            genealogyMembersGenealogyId, genealogyMembersRootId, genealogyMembersMessage, sidebarMembers,
            sidebarMemberErrors, sidebarLoadingGenealogyId, expandedSidebarGenealogyId, selectedSidebarMember,
            selectedSidebarPersonId, sidebarVisible, createGenealogyReturnsToMemorial, chatHistory,
            memberActionTarget, modelStatus, route, selectedTab, authNotice, notice
        )
        backStack.clear()
    }

    // Launches instead of suspending, so settings buttons and the session effect do not wait.
    // checkingModel stays true until the request finishes in any way.
    fun refreshModelStatus(current: GenealogySession) {
        scope.launch {
            checkingModel.value = true
            try {
                // On success this replaces the status. On any error other than a 401, the previous
                // status stays in place.
                modelStatus.value = apiClient.modelStatus(current)
            } catch (error: Exception) {
                // Cancellation is passed on unchanged, so a cancelled check is not treated as a
                // failure; finally still resets the flag.
                if (error is CancellationException) throw error
                // Only an expired login (401) logs the user out. Other failures are dropped
                // without a message.
                if (error is GenealogyApiException && error.statusCode == 401) logOut(EXPIRED_NOTICE)
            } finally {
                checkingModel.value = false
            }
        }
    }

    /** Opens the member's memorial chat, or first the relationship page when no chat was prepared. */
    fun openMemorial(genealogyId: String, memberId: String) {
        val person = personOf(genealogyId, memberId)
        // Set before either navigate, so it is in place whichever page opens.
        memberActionTarget.value = MemberActionTarget(genealogyId, memberId)
        // Both conditions are needed. For example, a member with a memorial person but no
        // remembered chat still goes to the relationship page first.
        if (person != null && chatSessions.find(genealogyId, memberId) != null) {
            navigate(AppRoute.Chat(person.id))
        } else {
            navigate(AppRoute.GenealogyRelationship(genealogyId, memberId))
        }
    }

    /** Keeps the member's server chat, so text, voice and calls continue the same conversation. */
    fun rememberChat(person: MemoriamPerson, chatId: String) {
        // Local demo persons have no genealogyId or memberId. They return here, so their chats are
        // never remembered.
        val genealogyId = person.genealogyId ?: return
        val memberId = person.memberId ?: return
        // If a chat is already known, only its chatId changes and its other fields stay. Otherwise
        // a new session is built from the person's personaId, or empty text when it is null.
        val known = chatSessions.find(genealogyId, memberId)
        chatSessions.remember(
            genealogyId, memberId,
            known?.copy(chatId = chatId) ?: ServerChatSession(chatId, person.personaId.orEmpty(), memberId),
        )
    }

    // The person may live in any of the three lists that personById searches, so all three are
    // mapped. An id that is in none of them changes nothing.
    fun updatePerson(updated: MemoriamPerson) {
        localMembers.value = localMembers.value.map { if (it.id == updated.id) updated else it }
        members.value = members.value.map { if (it.id == updated.id) updated else it }
        linkedMembers.value = linkedMembers.value.map { if (it.id == updated.id) updated else it }
    }

    // Prefers the members page list, matching both genealogy and member id, then the sidebar map.
    // It returns null when neither has loaded that genealogy, and the genealogy routes below then
    // show nothing.
    fun memberRecord(genealogyId: String, memberId: String): GenealogyMemberRecord? =
        genealogyMembers.value.firstOrNull { it.genealogyId == genealogyId && it.id == memberId }
            ?: sidebarMembers.value[genealogyId]?.firstOrNull { it.id == memberId }

    // A restored or new session loads the account's genealogies, memorial members, model status
    // and the user's own LLM settings.
    LaunchedEffect(activeSession) {
        // A null session comes after sign-out. Members opened through links are dropped here,
        // because signOut does not receive linkedMembers.
        val current = activeSession ?: run {
            linkedMembers.value = emptyList()
            return@LaunchedEffect
        }
        // Settings are stored per user id, so switching accounts loads that account's own provider
        // choice.
        llmSettings.value = llmConfigStore.load(current.userId.toString())
        // Launches in the composition scope, not in this effect. A session change therefore does
        // not cancel a status check that is already running.
        refreshModelStatus(current)
        // Memorial members load alongside the genealogy list. Both belong to this effect, so they
        // are cancelled if the session changes before they finish.
        launch { loadMembers(current) }
        loadGenealogies(current)
    }

    // A link opens once per event, after login when none is signed in yet.
    LaunchedEffect(deepLink, activeSession) {
        // Both the link and a session are required. A link that arrives while signed out stays
        // pending, and this effect reruns with it when login sets the session.
        val request = deepLink ?: return@LaunchedEffect
        val current = activeSession ?: return@LaunchedEffect
        if (handledLinkEvent.value == request.eventId) return@LaunchedEffect
        // Recorded before the fetch, so a failed lookup is not retried for the same event, and a
        // rerun of the effect skips a request that has already been handled.
        handledLinkEvent.value = request.eventId
        // The gateway reports failure through GatewayResult, so no try block is needed here. The
        // failure's reason goes to the dialog.
        when (val result = gateway.getMember(request.memberId, current)) {
            is GatewayResult.Success -> {
                val person = gateway.toMemoriamPerson(result.data)
                // filterNot removes any earlier copy with the same id before appending, so
                // linkedMembers holds one entry per person.
                linkedMembers.value = linkedMembers.value.filterNot { it.id == person.id } + person
                navigate(AppRoute.Chat(person.id))
            }
            is GatewayResult.Failure -> linkMessage.value = result.reason
        }
    }

    // Routes that set route.value = Tabs directly, such as login and signOut, also end up with an
    // empty stack this way, as long as the route actually changes to Tabs.
    LaunchedEffect(route.value) {
        if (route.value == AppRoute.Tabs) backStack.clear()
    }

    // Genealogy pages other than the members page (which asks itself) need that genealogy's
    // member list.
    val currentRoute = route.value
    // This id is the only effect key for the member list below besides the session. Moving between
    // two pages of the same genealogy therefore does not reload it.
    val routeGenealogyId = when (currentRoute) {
        is AppRoute.GenealogyMembers -> currentRoute.genealogyId
        is AppRoute.GenealogyPersona -> currentRoute.genealogyId
        is AppRoute.GenealogyRelationship -> currentRoute.genealogyId
        is AppRoute.GenealogyMemberProfile -> currentRoute.genealogyId
        is AppRoute.GenealogyMemberEdit -> currentRoute.genealogyId
        else -> null
    }
    // Keyed on the genealogy id and the session, not on the whole route.
    LaunchedEffect(routeGenealogyId, activeSession) {
        val current = activeSession ?: return@LaunchedEffect
        val genealogyId = routeGenealogyId ?: return@LaunchedEffect
        // The members page loads for itself, so it is excluded. For example, a profile route for
        // g1 with genealogyMembersGenealogyId already g1 loads nothing, but with g2 it loads g1's
        // list.
        if (currentRoute !is AppRoute.GenealogyMembers && genealogyMembersGenealogyId.value != genealogyId) {
            // Builds a members route as the target only to tell the loader which genealogy to
            // fetch; the current route is not changed.
            loadGenealogyMembers(current, AppRoute.GenealogyMembers(genealogyId))
        }
    }

    // Calls play the member's media from the cache folder.
    LaunchedEffect(currentRoute, activeSession) {
        val current = activeSession ?: return@LaunchedEffect
        val personId = when (currentRoute) {
            is AppRoute.VoiceCall -> currentRoute.personId
            is AppRoute.VideoCall -> currentRoute.personId
            else -> return@LaunchedEffect
        }
        // Only server persons, those with a genealogyId, are hydrated. Unknown ids and local demo
        // persons skip this step.
        val person = personById(personId)?.takeIf { it.genealogyId != null } ?: return@LaunchedEffect
        // The hydrated copy replaces the person in every list through updatePerson, so the call
        // screen recomposes with the media attached.
        updatePerson(gateway.hydrateCallMedia(person, current))
    }

    MaterialTheme(colorScheme = AppColors) {
        Surface(Modifier.fillMaxSize(), color = paper) {
            if (activeSession == null) {
                LoginScreen(
                    onLogin = { baseUrl, username, password ->
                        withContext(Dispatchers.IO) {
                            // The login runs on the IO dispatcher. Any exception becomes a failed
                            // Result, which the login screen handles.
                            runCatching { loginSession(apiClient, baseUrl, username, password) }
                        }
                    },
                    onLoggedIn = { loggedIn ->
                        sessionStore.save(loggedIn)
                        authNotice.value = null
                        backStack.clear()
                        route.value = AppRoute.Tabs
                        selectedTab.value = Tab.HOME
                        session.value = loggedIn
                    },
                    notice = authNotice.value,
                )
            } else {
                // The engine is rebuilt when the session or the LLM settings change. Chat messages
                // live in chatHistory, so a rebuild does not clear what is shown.
                val conversationEngine = remember(activeSession, llmSettings.value) {
                    GenealogyConversationEngine(activeSession, apiClient, llmSettings.value, chatSessions)
                }
                // Falls back in order: the user's chosen model, then the built-in model when it is
                // configured, then the settings label. For example, a blank currentModel with a
                // configured built-in model "m" gives "m".
                val modelLabel = llmSettings.value.currentModel
                    .ifBlank { modelStatus.value?.takeIf { it.configured }?.model.orEmpty() }
                    .ifBlank { llmSettings.value.currentLabel }

                // Used both as a full-screen route and inside the memorial tab's pane. inPane
                // hides the back button and the status bar padding and makes the layout compact.
                @Composable
                fun Chat(person: MemoriamPerson, inPane: Boolean) {
                    // Read once here to choose the profile route. Server members open the
                    // genealogy profile; local persons open the local profile.
                    val genealogyId = person.genealogyId
                    val memberId = person.memberId
                    // Messages and their updates both use person.id as the key into chatHistory,
                    // matching the key used by call turns.
                    ChatScreen(
                        person = person,
                        session = activeSession,
                        api = apiClient,
                        messages = chatHistory.value[person.id].orEmpty(),
                        onMessagesChange = { chatHistory.value = chatHistory.value + (person.id to it) },
                        onChatSessionChanged = { chatId -> rememberChat(person, chatId) },
                        onBack = ::goBack,
                        onOpenProfile = {
                            if (genealogyId != null && memberId != null) {
                                navigate(AppRoute.GenealogyMemberProfile(genealogyId, memberId))
                            } else {
                                navigate(AppRoute.Profile(person.id))
                            }
                        },
                        onVoiceCall = { navigate(AppRoute.VoiceCall(person.id)) },
                        onVideoCall = { navigate(AppRoute.VideoCall(person.id)) },
                        onArchive = { navigate(AppRoute.Archive(person.id)) },
                        conversationEngine = conversationEngine,
                        modelLabel = modelLabel,
                        showBackButton = !inPane,
                        applyStatusBarPadding = !inPane,
                        compact = inPane,
                    )
                }

                // Call turns are appended to the same history the chat shows, as a user transcript
                // and an assistant reply, each with a random UUID id.
                @Composable
                fun Call(person: MemoriamPerson, mode: CallMode) {
                    // Calls report their chatId through rememberChat, so a later text chat
                    // continues the same server conversation.
                    CallScreen(
                        person = person,
                        mode = mode,
                        session = activeSession,
                        api = apiClient,
                        onChatId = { chatId -> rememberChat(person, chatId) },
                        onTurn = { transcript, reply ->
                            val turn = listOf(
                                ChatMessage(UUID.randomUUID().toString(), ChatRole.USER, transcript),
                                ChatMessage(UUID.randomUUID().toString(), ChatRole.ASSISTANT, reply),
                            )
                            chatHistory.value = chatHistory.value + (person.id to chatHistory.value[person.id].orEmpty() + turn)
                        },
                        onHangUp = ::goBack,
                    )
                }

                // Branches that look up a person or member render nothing when the lookup returns
                // null, for example before the member list has loaded.
                when (val shown = route.value) {
                    AppRoute.Tabs -> Scaffold(
                        containerColor = paper,
                        floatingActionButton = {
                            if (selectedTab.value == Tab.HOME) {
                                // The button is shown only on the home tab and leads to the local
                                // demo archive.
                                ExtendedFloatingActionButton(
                                    onClick = { navigate(AppRoute.LocalArchives) },
                                    icon = { Icon(Icons.Filled.PhotoLibrary, contentDescription = null) },
                                    text = { Text("本机缅怀档案") },
                                    containerColor = referenceBlueSoft,
                                    contentColor = referenceBlue,
                                )
                            }
                        },
                        bottomBar = {
                            NavigationBar(containerColor = paperSurface) {
                                // The bar shows the tabs in Tab.entries order; tapping one changes
                                // only selectedTab, not the route.
                                Tab.entries.forEach { tab ->
                                    NavigationBarItem(
                                        selected = selectedTab.value == tab,
                                        onClick = { selectedTab.value = tab },
                                        icon = { Icon(tab.icon, contentDescription = null) },
                                        label = { Text(tab.label) },
                                        colors = NavigationBarItemDefaults.colors(
                                            selectedIconColor = referenceBlue,
                                            selectedTextColor = referenceBlue,
                                            indicatorColor = referenceBlueSoft,
                                            unselectedIconColor = paperMuted,
                                            unselectedTextColor = paperMuted,
                                        ),
                                    )
                                }
                            }
                        },
                    ) { padding ->
                        Box(Modifier.fillMaxSize().padding(padding)) {
                            when (selectedTab.value) {
                                // Starting creation from here clears the return-to-memorial flag.
                                Tab.HOME -> GenealogyListScreen(
                                    genealogies = genealogies.value,
                                    loading = genealogiesLoading.value,
                                    message = genealogiesMessage.value,
                                    onRefresh = { scope.launch { reloadGenealogies(activeSession) } },
                                    onOpenGenealogy = { navigate(AppRoute.GenealogyMembers(it)) },
                                    onCreateGenealogy = {
                                        createGenealogyReturnsToMemorial.value = false
                                        navigate(AppRoute.CreateGenealogy)
                                    },
                                )
                                Tab.MEMORIAL -> {
                                    // A member without a memorial person leaves this null, so the
                                    // chat pane stays empty.
                                    val selectedPerson = selectedSidebarPersonId.value?.let(::personById)
                                    // chatMemberKeys is built as "genealogyId:memberId" from the
                                    // memorial members, marking which sidebar members have a
                                    // memorial chat.
                                    MemorialSplitScreen(
                                        genealogies = genealogies.value,
                                        loading = genealogiesLoading.value,
                                        message = genealogiesMessage.value,
                                        membersByGenealogy = sidebarMembers.value,
                                        loadingGenealogyId = sidebarLoadingGenealogyId.value,
                                        memberErrors = sidebarMemberErrors.value,
                                        expandedGenealogyId = expandedSidebarGenealogyId.value,
                                        selectedMember = selectedSidebarMember.value,
                                        selectedPerson = selectedPerson,
                                        chatMemberKeys = members.value.mapNotNull { person ->
                                            person.memberId?.let { "${person.genealogyId}:$it" }
                                        }.toSet(),
                                        sidebarVisible = sidebarVisible.value,
                                        onToggleSidebar = { sidebarVisible.value = !sidebarVisible.value },
                                        onRefresh = { scope.launch { reloadGenealogies(activeSession) } },
                                        onToggleGenealogy = { genealogyId ->
                                            if (expandedSidebarGenealogyId.value == genealogyId) {
                                                // Collapsing only changes what is expanded. A load
                                                // that is already running keeps going and still
                                                // stores its result.
                                                expandedSidebarGenealogyId.value = null
                                            } else {
                                                expandedSidebarGenealogyId.value = genealogyId
                                                // Expanding loads without force, so a genealogy that
                                                // has loaded before is not fetched again.
                                                scope.launch { loadSidebar(activeSession, genealogyId, false) }
                                            }
                                        },
                                        onRetryMembers = { genealogyId ->
                                            scope.launch { loadSidebar(activeSession, genealogyId, true) }
                                        },
                                        onSearchMembers = {
                                            scope.launch {
                                                // Loads run one after another in a single coroutine.
                                                // The genealogy marked as loading is skipped, and
                                                // already loaded ones return at once because force
                                                // is false.
                                                genealogies.value.forEach { genealogy ->
                                                    if (genealogy.id != sidebarLoadingGenealogyId.value) {
                                                        loadSidebar(activeSession, genealogy.id, false)
                                                    }
                                                }
                                            }
                                        },
                                        onSelectMember = { record ->
                                            selectedSidebarMember.value = record
                                            selectedSidebarPersonId.value = personOf(record.genealogyId, record.id)?.id
                                        },
                                        onCreateGenealogy = {
                                            createGenealogyReturnsToMemorial.value = true
                                            navigate(AppRoute.CreateGenealogy)
                                        },
                                        chatPane = { selectedPerson?.let { Chat(it, inPane = true) } },
                                    )
                                }
                                Tab.SETTINGS -> SettingsScreen(
                                    session = activeSession,
                                    llmSettings = llmSettings.value,
                                    modelStatus = modelStatus.value,
                                    checkingModel = checkingModel.value,
                                    onRefreshModel = { refreshModelStatus(activeSession) },
                                    onConfigureModels = { navigate(AppRoute.ModelSettings) },
                                    onConfigureMediaModels = { navigate(AppRoute.MediaModels) },
                                    onCheckUpdate = {
                                        scope.launch {
                                            // The flag is set at the start and cleared at the end
                                            // of this coroutine. The message is replaced in one
                                            // assignment, so the old text stays until the new one
                                            // is ready.
                                            checkingUpdate.value = true
                                            updateMessage.value = runCatching {
                                                // The int versionCode is deprecated on newer Android
                                                // releases in favour of longVersionCode; the
                                                // suppression keeps the int the update check takes.
                                                @Suppress("DEPRECATION")
                                                val versionCode = context.packageManager
                                                    .getPackageInfo(context.packageName, 0).versionCode
                                                val info = apiClient.checkUpdate(activeSession, versionCode)
                                                // Release notes are added after a colon only when
                                                // they are not blank. Otherwise the text holds just
                                                // the version name.
                                                if (info.available) {
                                                    "发现新版本 ${info.latestVersionName}" +
                                                        info.releaseNotes.takeIf { it.isNotBlank() }?.let { "：$it" }.orEmpty()
                                                } else {
                                                    "当前已是最新版本"
                                                }
                                            }.getOrElse { "检查更新失败：${it.message ?: "无法连接家谱服务"}" }
                                            checkingUpdate.value = false
                                        }
                                    },
                                    checkingUpdate = checkingUpdate.value,
                                    updateMessage = updateMessage.value,
                                    onLogout = {
                                        logOut(null)
                                        File(context.cacheDir, "call-media").deleteRecursively()
                                    },
                                )
                            }
                        }
                    }
                    // The weight lets the list fill the space under the header.
                    AppRoute.LocalArchives -> Column(Modifier.fillMaxSize()) {
                        LightScreenHeader(title = "本机缅怀档案", onBack = ::goBack)
                        HomeScreen(
                            members = localMembers.value,
                            onOpenMember = { navigate(AppRoute.Profile(it)) },
                            onChat = { navigate(AppRoute.Chat(it)) },
                            onVoiceCall = { navigate(AppRoute.VoiceCall(it)) },
                            onVideoCall = { navigate(AppRoute.VideoCall(it)) },
                            onCreate = { navigate(AppRoute.Create) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // A draft from this form moves on to the generation route.
                    AppRoute.Create -> CreateScreen(
                        onBack = ::goBack,
                        onGenerate = { navigate(AppRoute.Generating(it)) },
                    )
                    is AppRoute.Generating -> GenerationScreen(
                        draft = shown.draft,
                        onComplete = { person ->
                            localMembers.value = localMembers.value + person
                            // The profile takes the place of the form and its generation.
                            backStack.removeLastOrNull()
                            route.value = AppRoute.Profile(person.id)
                        },
                        onCancel = ::goBack,
                    )
                    is AppRoute.Chat -> personById(shown.personId)?.let { Chat(it, inPane = false) }
                    is AppRoute.VoiceCall -> personById(shown.personId)?.let { Call(it, CallMode.VOICE) }
                    is AppRoute.VideoCall -> personById(shown.personId)?.let { Call(it, CallMode.VIDEO) }
                    is AppRoute.Distill -> personById(shown.personId)?.let { person ->
                        DistillationScreen(
                            person = person,
                            provider = distiller,
                            onPersonChanged = ::updatePerson,
                            onBack = ::goBack,
                        )
                    }
                    is AppRoute.PersonEdit -> personById(shown.personId)?.let { person ->
                        PersonEditScreen(
                            person = person,
                            onBack = ::goBack,
                            onSave = { updated ->
                                updatePerson(updated)
                                goBack()
                            },
                        )
                    }
                    is AppRoute.Archive -> personById(shown.personId)?.let { person ->
                        ArchiveScreen(person = person, onBack = ::goBack)
                    }
                    is AppRoute.Profile -> personById(shown.personId)?.let { person ->
                        ProfileScreen(
                            person = person,
                            onBack = ::goBack,
                            onChat = { navigate(AppRoute.Chat(person.id)) },
                            onVoiceCall = { navigate(AppRoute.VoiceCall(person.id)) },
                            onVideoCall = { navigate(AppRoute.VideoCall(person.id)) },
                            onArchive = { navigate(AppRoute.Archive(person.id)) },
                            onEdit = { navigate(AppRoute.PersonEdit(person.id)) },
                            onManageMedia = { navigate(AppRoute.PersonaStudio(person.id)) },
                            onDistill = { navigate(AppRoute.Distill(person.id)) },
                        )
                    }
                    is AppRoute.PersonaStudio -> personById(shown.personId)?.let { person ->
                        PersonaStudioScreen(
                            person = person,
                            avatarProvider = avatarProvider,
                            voiceProvider = voiceProvider,
                            onPersonChanged = ::updatePerson,
                            onDistill = { navigate(AppRoute.Distill(person.id)) },
                            onBack = ::goBack,
                        )
                    }
                    // Saving writes the settings under the user id first, then updates the state,
                    // which rekeys the conversation engine above.
                    AppRoute.ModelSettings -> LlmSettingsScreen(
                        initial = llmSettings.value,
                        builtInConfigured = modelStatus.value?.configured ?: false,
                        builtInModel = modelStatus.value?.model.orEmpty(),
                        builtInStatusKnown = modelStatus.value != null,
                        onSave = { settings ->
                            llmConfigStore.save(activeSession.userId.toString(), settings)
                            llmSettings.value = settings
                        },
                        onTest = { provider -> openAiClient.testConnection(provider) },
                        onFetchModels = { provider -> openAiClient.listModels(provider) },
                        onBack = ::goBack,
                    )
                    // The media model screen talks to the server itself through the session and
                    // client.
                    AppRoute.MediaModels -> MediaModelSettingsScreen(
                        session = activeSession,
                        api = apiClient,
                        onBack = ::goBack,
                    )
                    // Going back resets the return-to-memorial flag, so a later creation from the
                    // home tab does not inherit it.
                    AppRoute.CreateGenealogy -> CreateGenealogyScreen(
                        onCreate = { name, description -> apiClient.createGenealogy(activeSession, name, description) },
                        onCreated = { genealogyId -> scope.launch { afterGenealogyCreated(activeSession, genealogyId) } },
                        onBack = {
                            createGenealogyReturnsToMemorial.value = false
                            goBack()
                        },
                    )
                    is AppRoute.GenealogyMembers -> GenealogyMembersScreen(
                        genealogy = genealogies.value.firstOrNull { it.id == shown.genealogyId },
                        members = genealogyMembers.value.takeIf { genealogyMembersGenealogyId.value == shown.genealogyId }
                            .orEmpty(),
                        loading = genealogyMembersLoading.value,
                        message = genealogyMembersMessage.value,
                        onBack = ::goBack,
                        onRefresh = { scope.launch { loadGenealogyMembers(activeSession, shown) } },
                        onOpenMember = { navigate(AppRoute.GenealogyMemberProfile(shown.genealogyId, it)) },
                        onCreateInvite = { apiClient.createInvite(activeSession, shown.genealogyId) },
                        onExportBackup = { apiClient.exportBackup(activeSession, shown.genealogyId) },
                        onRestoreBackup = { bytes -> apiClient.restoreBackup(activeSession, bytes) },
                        onRestored = { scope.launch { reloadGenealogies(activeSession) } },
                    )
                    is AppRoute.GenealogyPersona -> memberRecord(shown.genealogyId, shown.memberId)?.let { member ->
                        val genealogy = genealogies.value.firstOrNull { it.id == shown.genealogyId }
                        // A persona change reloads the memorial members, because the persona is
                        // reflected in the member's memorial person.
                        GenealogyPersonaScreen(
                            api = apiClient,
                            session = activeSession,
                            member = member,
                            genealogyName = genealogy?.name.orEmpty(),
                            canEdit = genealogy?.canEdit ?: false,
                            initialSection = shown.section,
                            onPersonaChanged = { scope.launch { reloadMembers(activeSession) } },
                            onBack = ::goBack,
                        )
                    }
                    is AppRoute.GenealogyRelationship -> memberRecord(shown.genealogyId, shown.memberId)?.let { target ->
                        RelationshipConfirmScreen(
                            targetMember = target,
                            members = genealogyMembers.value,
                            onBack = ::goBack,
                            onResolve = { viewerMemberId, relationshipText ->
                                apiClient.resolveRelationship(
                                    activeSession, shown.genealogyId, shown.memberId, viewerMemberId, relationshipText
                                )
                            },
                            onLoadSaved = {
                                apiClient.savedRelationship(activeSession, shown.genealogyId, shown.memberId)
                            },
                            onConfirm = { resolution ->
                                val chat = apiClient.confirmRelationship(
                                    activeSession, shown.genealogyId, shown.memberId, resolution
                                )
                                chatSessions.remember(shown.genealogyId, shown.memberId, chat)
                                // Reloaded so the chat header shows the relationship just confirmed.
                                reloadMembers(activeSession)
                                val person = personOf(shown.genealogyId, shown.memberId)
                                memberActionTarget.value = null
                                if (person != null) route.value = AppRoute.Chat(person.id)
                                chat.chatId
                            },
                        )
                    }
                    is AppRoute.GenealogyMemberProfile -> memberRecord(shown.genealogyId, shown.memberId)?.let { member ->
                        val genealogy = genealogies.value.firstOrNull { it.id == shown.genealogyId }
                        // memorialPersonId is null when the member has no memorial person, which
                        // lets the profile offer the memorial only for members that have one.
                        GenealogyMemberProfileScreen(
                            member = member,
                            genealogyName = genealogy?.name.orEmpty(),
                            canEdit = genealogy?.canEdit ?: false,
                            memorialPersonId = personOf(shown.genealogyId, shown.memberId)?.id,
                            onBack = ::goBack,
                            onOpenMemorial = { openMemorial(shown.genealogyId, shown.memberId) },
                            onOpenPersona = { navigate(AppRoute.GenealogyPersona(shown.genealogyId, shown.memberId)) },
                            onEdit = { navigate(AppRoute.GenealogyMemberEdit(shown.genealogyId, shown.memberId)) },
                        )
                    }
                    is AppRoute.GenealogyMemberEdit -> memberRecord(shown.genealogyId, shown.memberId)?.let { member ->
                        GenealogyMemberEditScreen(
                            member = member,
                            genealogyName = genealogies.value.firstOrNull { it.id == shown.genealogyId }?.name.orEmpty(),
                            onBack = ::goBack,
                            onSave = { edited ->
                                apiClient.updateMember(activeSession, shown.genealogyId, edited)
                                loadGenealogyMembers(activeSession, AppRoute.GenealogyMembers(shown.genealogyId))
                            },
                            onSaved = ::goBack,
                        )
                    }
                }
            }
            // The alert is drawn inside the same Surface, so a deep link failure shows over either
            // the login screen or the main screens.
            linkMessage.value?.let { reason ->
                AlertDialog(
                    onDismissRequest = { linkMessage.value = null },
                    confirmButton = { TextButton(onClick = { linkMessage.value = null }) { Text("知道了") } },
                    title = { Text("无法打开成员") },
                    text = { Text(reason) },
                )
            }
        }
    }
}

/**
 * Reads the account's genealogies into [genealogies]. An expired login signs out; any other
 * failure leaves the list as it was and fills [genealogiesMessage].
 */
internal suspend fun refreshGenealogies(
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
    // With no session, nothing is touched, not even the loading flag.
    val current = activeSession ?: return
    genealogiesLoading.value = true
    // Cleared before the request, so an error from an earlier attempt disappears while the new one
    // runs.
    genealogiesMessage.value = null
    try {
        // Only a successful call replaces the list.
        genealogies.value = apiClient.listGenealogies(current)
    } catch (error: Exception) {
        // Cancellation is rethrown so it is not reported as a load error; the finally block still
        // resets the flag.
        if (error is CancellationException) throw error
        if (error is GenealogyApiException && error.statusCode == 401) {
            // An expired login empties every holder passed here, including genealogies. session
            // becomes null and the root shows the login screen.
            signOut(
                sessionStore, chatSessions, session, members, genealogies, genealogiesMessage, genealogyMembers,
                genealogyMembersGenealogyId, genealogyMembersRootId, genealogyMembersMessage, sidebarMembers,
                sidebarMemberErrors, sidebarLoadingGenealogyId, expandedSidebarGenealogyId, selectedSidebarMember,
                selectedSidebarPersonId, sidebarVisible, createGenealogyReturnsToMemorial, chatHistory,
                memberActionTarget, modelStatus, route, selectedTab, authNotice, EXPIRED_NOTICE
            )
        } else {
            // Other failures keep the previous list and show the reason, or a default text when
            // the exception has no message.
            genealogiesMessage.value = "家谱加载失败：${error.message ?: "无法连接家谱服务"}"
        }
    } finally {
        // Runs after success, failure and cancellation alike, so the spinner cannot stay on after
        // any of them.
        genealogiesLoading.value = false
    }
}

/**
 * Reads the memorial members of all the account's genealogies, through the gateway, into
 * [members]; a failure fills [genealogyMessage].
 */
internal suspend fun refreshMembers(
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
    authNotice: MutableState<String?>,
) {
    membersLoading.value = true
    // Cleared first so an old failure text is not shown next to a newly started load.
    genealogyMessage.value = null
    // The gateway returns a result instead of throwing. A 401 is recognised through the failure's
    // statusCode rather than through an exception type.
    when (val result = gateway.listMemorialMembers(activeSession)) {
        is GatewayResult.Success -> members.value = result.data.map(gateway::toMemoriamPerson)
        is GatewayResult.Failure -> if (result.statusCode == 401) {
            // Signs out with the expired notice, just as the genealogy loader does, so either
            // loader can end the session.
            signOut(
                sessionStore, chatSessions, session, members, genealogies, genealogiesMessage, genealogyMembers,
                genealogyMembersGenealogyId, genealogyMembersRootId, genealogyMembersMessage, sidebarMembers,
                sidebarMemberErrors, sidebarLoadingGenealogyId, expandedSidebarGenealogyId, selectedSidebarMember,
                selectedSidebarPersonId, sidebarVisible, createGenealogyReturnsToMemorial, chatHistory,
                memberActionTarget, modelStatus, route, selectedTab, authNotice, EXPIRED_NOTICE
            )
        } else {
            // The members list is left as it was; only the message changes.
            genealogyMessage.value = "缅怀成员加载失败：${result.reason}"
        }
    }
    membersLoading.value = false
}

/**
 * Reads one genealogy's members into the sidebar. Unless [force], a genealogy already loaded is
 * left as it is.
 */
internal suspend fun loadSidebarMembers(
    apiClient: GenealogyApiClient,
    activeSession: GenealogySession,
    sidebarMembers: MutableState<Map<String, List<GenealogyMemberRecord>>>,
    sidebarLoadingGenealogyId: MutableState<String?>,
    sidebarMemberErrors: MutableState<Map<String, String>>,
    sessionStore: GenealogySessionStore,
    chatSessions: GenealogyChatSessions,
    session: MutableState<GenealogySession?>,
    members: MutableState<List<MemoriamPerson>>,
    genealogies: MutableState<List<GenealogySummary>>,
    genealogyMembers: MutableState<List<GenealogyMemberRecord>>,
    genealogyMembersGenealogyId: MutableState<String?>,
    genealogyMembersRootId: MutableState<String?>,
    genealogiesMessage: MutableState<String?>,
    genealogyMembersMessage: MutableState<String?>,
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
    authNotice: MutableState<String?>,
    genealogyId: String,
    force: Boolean,
) {
    // A key that is present, even one mapping to an empty list, counts as loaded. For example,
    // "g1" mapped to [] returns here unless force is true.
    if (!force && genealogyId in sidebarMembers.value) return
    // Overwrites any id already marked, so only the most recently started load shows as loading.
    sidebarLoadingGenealogyId.value = genealogyId
    // Clears this genealogy's old error before retrying and leaves other genealogies' errors
    // alone.
    sidebarMemberErrors.value = sidebarMemberErrors.value - genealogyId
    try {
        val list = apiClient.genealogyMembers(activeSession, genealogyId)
        // Adds or replaces only this genealogy's entry; other loaded genealogies are kept.
        sidebarMembers.value = sidebarMembers.value + (genealogyId to list.members)
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        if (error is GenealogyApiException && error.statusCode == 401) {
            signOut(
                sessionStore, chatSessions, session, members, genealogies, genealogiesMessage, genealogyMembers,
                genealogyMembersGenealogyId, genealogyMembersRootId, genealogyMembersMessage, sidebarMembers,
                sidebarMemberErrors, sidebarLoadingGenealogyId, expandedSidebarGenealogyId, selectedSidebarMember,
                selectedSidebarPersonId, sidebarVisible, createGenealogyReturnsToMemorial, chatHistory,
                memberActionTarget, modelStatus, route, selectedTab, authNotice, EXPIRED_NOTICE
            )
        } else {
            // The error is stored per genealogy, so the sidebar can show a retry for just that one
            // while the others stay usable.
            sidebarMemberErrors.value = sidebarMemberErrors.value +
                (genealogyId to "家人加载失败：${error.message ?: "无法连接家谱服务"}")
        }
    } finally {
        // Clears the marker only if it still names this genealogy. For example, if A starts, then
        // B starts, and then A finishes, the marker stays on B.
        if (sidebarLoadingGenealogyId.value == genealogyId) sidebarLoadingGenealogyId.value = null
    }
}

/**
 * Reads one genealogy's members for its members page; switching to another genealogy first
 * empties the list so the previous genealogy's members never show under the new one.
 */
internal suspend fun refreshGenealogyMembers(
    genealogyId: String,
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
    authNotice: MutableState<String?>,
) {
    // Switching genealogies empties the list and the root first. For example, a load for g2 while
    // g1's list is held shows nothing until g2 arrives, rather than g1's members.
    if (genealogyMembersGenealogyId.value != genealogyId) {
        genealogyMembers.value = emptyList()
        genealogyMembersRootId.value = null
    }
    // Set before the request, so the members page already matches this id and shows the empty or
    // loading state for it.
    genealogyMembersGenealogyId.value = genealogyId
    genealogyMembersLoading.value = true
    genealogyMembersMessage.value = null
    try {
        val list = apiClient.genealogyMembers(activeSession, genealogyId)
        genealogyMembers.value = list.members
        genealogyMembersRootId.value = list.rootId
        // Also refreshes the sidebar entry, so the memorial tab sees the same list without
        // fetching it again.
        sidebarMembers.value = sidebarMembers.value + (genealogyId to list.members)
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        if (error is GenealogyApiException && error.statusCode == 401) {
            signOut(
                sessionStore, chatSessions, session, members, genealogies, genealogiesMessage, genealogyMembers,
                genealogyMembersGenealogyId, genealogyMembersRootId, genealogyMembersMessage, sidebarMembers,
                sidebarMemberErrors, sidebarLoadingGenealogyId, expandedSidebarGenealogyId, selectedSidebarMember,
                selectedSidebarPersonId, sidebarVisible, createGenealogyReturnsToMemorial, chatHistory,
                memberActionTarget, modelStatus, route, selectedTab, authNotice, EXPIRED_NOTICE
            )
        } else {
            // On failure the id stays set, so the page shows an empty list with this message
            // instead of the previous genealogy's members.
            genealogyMembersMessage.value = "成员加载失败：${error.message ?: "无法连接家谱服务"}"
        }
    } finally {
        // Runs in every outcome, including cancellation.
        genealogyMembersLoading.value = false
    }
}

/**
 * Forgets the account on this device: the stored session, the remembered chats and every cached
 * genealogy, member and chat message. [notice] is shown on the login screen.
 */
internal fun signOut(
    sessionStore: GenealogySessionStore,
    chatSessions: GenealogyChatSessions,
    session: MutableState<GenealogySession?>,
    members: MutableState<List<MemoriamPerson>>,
    genealogies: MutableState<List<GenealogySummary>>,
    genealogiesMessage: MutableState<String?>,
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
    authNotice: MutableState<String?>,
    notice: String?,
) {
    // With the stored session cleared, the next app start opens on the login screen.
    sessionStore.clear()
    chatSessions.clear()
    // Setting null makes SelbeZaApp recompose into the login screen and reruns the session effect,
    // which clears linkedMembers; those holders are not passed here.
    session.value = null
    members.value = emptyList()
    genealogies.value = emptyList()
    genealogiesMessage.value = null
    genealogyMembers.value = emptyList()
    genealogyMembersGenealogyId.value = null
    genealogyMembersRootId.value = null
    genealogyMembersMessage.value = null
    sidebarMembers.value = emptyMap()
    sidebarMemberErrors.value = emptyMap()
    sidebarLoadingGenealogyId.value = null
    expandedSidebarGenealogyId.value = null
    selectedSidebarMember.value = null
    selectedSidebarPersonId.value = null
    // Sidebar and creation flags go back to their initial values, so a new login starts like a
    // fresh launch.
    sidebarVisible.value = true
    createGenealogyReturnsToMemorial.value = false
    chatHistory.value = emptyMap()
    memberActionTarget.value = null
    modelStatus.value = null
    // The route is set directly because this function has no access to the back stack. logOut
    // clears the stack, and the route effect clears it too when the route changes to Tabs.
    route.value = AppRoute.Tabs
    selectedTab.value = Tab.HOME
    // Passed as notice to the login screen. Null, as sent by a manual logout, shows no notice; a
    // successful login clears it again.
    authNotice.value = notice
}
