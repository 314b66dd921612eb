/*
 * Builds a DistilledPersonality locally from the request's own fields after a one-second delay,
 * without calling any model.
 */
package com.selbeza.memory.domain

import java.util.UUID

import kotlinx.coroutines.delay

class LocalDemoPersonalityDistiller : PersonalityDistillationProvider {
    override suspend fun distill(request: PersonalityDistillationRequest): Result<DistilledPersonality> = runCatching {
        delay(1000)
        // Non-blank foods and hobbies get labels, the biography is trimmed, and at most the first
        // three source notes are added.
        val sourceHints = buildList {
            request.favoriteFoods.takeIf { it.isNotBlank() }?.let { add("喜欢的食物：$it") }
            request.hobbies.takeIf { it.isNotBlank() }?.let { add("爱好：$it") }
            request.biography.takeIf { it.isNotBlank() }?.let { add(it.trim()) }
            request.sourceNotes.take(3).forEach { add(it) }
        }
        // With no hints, the summary becomes a sentence from name, relationship and addressAs
        // (blank gives "你"), and a blank tone gets a fixed default.
        DistilledPersonality(
            sourceHints.joinToString("；").ifBlank { "${request.name}与用户的关系是${request.relationship}，称呼用户为${request.addressAs.ifBlank { "你" }}。" },
            request.tone.ifBlank { "温和、简短，先倾听再回应" },
            request.catchphrases,
            "demo-distill-${UUID.randomUUID()}"
        )
    }
}
