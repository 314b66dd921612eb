/*
 * Declares one suspending call that turns a sample URI and authorization id into a Result wrapping
 * a String.
 */
package com.selbeza.memory.domain

interface VoiceCloneProvider {
    suspend fun createVoiceProfile(sampleUri: String, authorizationId: String): Result<String>
}
