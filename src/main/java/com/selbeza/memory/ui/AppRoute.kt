/*
 * Defines each screen the app can navigate to as one case of a closed set, so a `when` over an
 * AppRoute can cover every case without an else branch. Screens needing no input are singletons,
 * while the others carry the ids they open with, and data-class equality makes two routes with the
 * same ids equal.
 */
package com.selbeza.memory.ui

import com.selbeza.memory.ui.screens.PersonaDraft

sealed interface AppRoute {
    data object Tabs : AppRoute
    /** The local memorial archives (the demo ones and those made on this device). */
    data object LocalArchives : AppRoute
    data object Create : AppRoute
    /**
     * Unlike the id-based routes, this carries the whole draft being generated.
     */
    data class Generating(val draft: PersonaDraft) : AppRoute
    data class Chat(val personId: String) : AppRoute
    data class VoiceCall(val personId: String) : AppRoute
    data class VideoCall(val personId: String) : AppRoute
    data class Distill(val personId: String) : AppRoute
    data class PersonEdit(val personId: String) : AppRoute
    data class Archive(val personId: String) : AppRoute
    data class Profile(val personId: String) : AppRoute
    data class PersonaStudio(val personId: String) : AppRoute
    data object ModelSettings : AppRoute
    data object MediaModels : AppRoute
    data object CreateGenealogy : AppRoute
    data class GenealogyMembers(val genealogyId: String) : AppRoute
    /**
     * Leaving out section gives "basic".
     */
    data class GenealogyPersona(
        val genealogyId: String,
        val memberId: String,
        val section: String = "basic",
    ) : AppRoute
    data class GenealogyRelationship(val genealogyId: String, val memberId: String) : AppRoute
    data class GenealogyMemberProfile(val genealogyId: String, val memberId: String) : AppRoute
    data class GenealogyMemberEdit(val genealogyId: String, val memberId: String) : AppRoute
}
