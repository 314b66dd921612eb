/*
 * Holds one remembered person's profile as an immutable data record, where readiness flags and the
 * evidence count are derived from the attached evidence list on each read rather than stored.
 */
package com.selbeza.memory.data

import android.graphics.Bitmap

/**
 * The first thirteen parameters are required; the link ids and media fields default to null or an
 * empty string, so a record can be built before any of them exists.
 */
data class MemoriamPerson(
    val id: String,
    val name: String,
    val relationship: String,
    val years: String,
    val hometown: String,
    val summary: String,
    val tone: String,
    val catchphrases: List<String>,
    val addressAs: String,
    val portraitStyle: Int,
    val authorization: AuthorizationState,
    val origin: MemberOrigin,
    val evidence: List<MemoryEvidence>,
    val genealogyId: String? = null,
    val memberId: String? = null,
    val personaId: String? = null,
    val chatId: String? = null,
    val generatedAt: String = "2026.10.23",
    val lastConversation: String = "前些日子",
    val portraitBitmap: Bitmap? = null,
    val photoUri: String? = null,
    val voiceUri: String? = null,
    val videoUri: String? = null,
    val biography: String = "",
    val favoriteFoods: String = "",
    val hobbies: String = "",
    val digitalHumanId: String? = null,
    val voiceModelId: String? = null,
    val personalityModelId: String? = null,
    val mediaVersion: String = ""
) {
    /**
     * Properties declared in the body are left out of equals, hashCode and copy, and they are
     * recomputed from evidence on each access.
     */
    val evidenceCount: Int
        get() = evidence.size
    /**
     * True once any evidence item has kind VOICE; an empty evidence list gives false, as it does
     * for videoReady.
     */
    val voiceReady: Boolean
        get() = evidence.any { it.kind == EvidenceKind.VOICE }
    val videoReady: Boolean
        get() = evidence.any { it.kind == EvidenceKind.VIDEO }
}
