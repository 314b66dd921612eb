/*
 * Holds one genealogy member's identity, place in the tree and persona profile as an immutable
 * value, where only the identifiers, names, dates, branch and memorial flag must be given.
 */
package com.selbeza.memory.domain

/**
 * Profile texts default to empty, every readiness and voice-sample flag defaults to false, and
 * portrait reference and last message default to null.
 */
data class GenealogyMember(
    val id: String,
    val genealogyId: String,
    val genealogyName: String,
    val personaId: String,
    val chatId: String,
    val displayName: String,
    val relationshipToViewer: String,
    val birthDate: String,
    val deathDate: String,
    val branch: String,
    val memorialEnabled: Boolean,
    val summary: String = "",
    val biography: String = "",
    val personality: String = "",
    val speechStyle: String = "",
    val distilledProfile: String = "",
    val voiceReady: Boolean = false,
    val avatarReady: Boolean = false,
    val digitalHumanReady: Boolean = false,
    val hasVoiceSample: Boolean = false,
    val mediaVersion: String = "",
    val portraitReference: String? = null,
    val lastMessage: String? = null
)
