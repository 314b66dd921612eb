/*
 * Suspending contract that turns a photo, an optional video and an authorization id into a Result
 * holding a string.
 */
package com.selbeza.memory.domain

interface AvatarGenerationProvider {
    suspend fun createAvatar(
        photoUri: String,
        videoUri: String?,
        authorizationId: String,
    ): Result<String>
}
