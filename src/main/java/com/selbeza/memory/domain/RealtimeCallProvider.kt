/*
 * Requests a call session for a persona and mode, reporting failure through Result rather than
 * throwing.
 */
package com.selbeza.memory.domain

interface RealtimeCallProvider {
    suspend fun createSession(personaId: String, mode: CallMode): Result<String>
}
