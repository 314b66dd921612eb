/*
 * Declares a suspending distillation step that reports failure through Result instead of throwing.
 */
package com.selbeza.memory.domain

interface PersonalityDistillationProvider {
    suspend fun distill(
        request: PersonalityDistillationRequest,
    ): Result<DistilledPersonality>
}
